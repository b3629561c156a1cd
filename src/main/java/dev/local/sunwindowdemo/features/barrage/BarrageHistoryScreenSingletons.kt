/*
 * Holds, as single shared instances, the composable content for the barrage history screen's
 * empty-list hint item and its clear-records button label.
 */
package dev.local.sunwindowdemo.features.barrage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.local.sunwindowdemo.core.ui.Hint

internal object BarrageHistoryScreenSingletons {
    val hintLambda: @Composable LazyItemScope.() -> Unit = { Hint("暂无弹幕记录") }
    val clearLambda: @Composable RowScope.() -> Unit = { Text("清空记录") }
}
