/*
 * Provides an app search field and a composition local for the current query. The field shows the
 * `query` it is given and reports each edit through `change`, so the caller owns the text and can
 * publish it through `LocalAppQuery`. The first time the field appears, it takes focus and opens
 * the soft keyboard.
 */
package dev.local.sunwindowdemo.core.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction

/** 当前应用搜索关键字，默认为空字符串 */
val LocalAppQuery: ProvidableCompositionLocal<String> = compositionLocalOf { "" }

/**
 * 应用搜索输入框：等宽铺满、单行、输入法动作为搜索。
 * 首次进入时通过 FocusRequester 请求焦点并显示软键盘，
 * 点击搜索时收起软键盘。
 */
@Composable
fun AppQueryField(
    query: String,
    placeholder: String = "搜索应用名或包名",
    change: (String) -> Unit,
) {
    // `remember` keeps the same `FocusRequester` across recompositions, so the effect below always
    // targets the requester attached to this field.
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    TextField(
        value = query,
        onValueChange = change,
        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
        singleLine = true,
        placeholder = { Text(placeholder) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(
            onSearch = { keyboard?.hide() },
        ),
    )
    // Keyed on Unit, this runs once when the field enters composition, not on every keystroke. It
    // runs after the modifier above has attached the requester.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
        keyboard?.show()
    }
}
