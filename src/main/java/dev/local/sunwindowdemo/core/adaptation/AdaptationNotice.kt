/*
 * Shows a dialog at most until an adaptation record is marked seen. On each resume it reads a seen
 * flag from private shared preferences off the main thread and reveals the dialog if the flag is
 * unset. As soon as the dialog enters composition, an effect writes the flag, so later resumes and
 * launches keep it hidden. Visibility survives configuration changes through saved state keyed by
 * the record id. Both buttons close the dialog; the second also calls onAbout.
 */
package dev.local.sunwindowdemo.core.adaptation

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows the one-time community adaptation disclosure when an adaptation is present and not yet seen. */
@Composable
fun AdaptationNotice(onAbout: () -> Unit) {
    // remember without keys reads the record once per composition lifetime; a null record composes
    // nothing.
    val record = remember { CommunityAdaptation.current() } ?: return
    val appContext = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed by record.id(), so a different id resets to hidden.
    var visible by rememberSaveable(record.id()) { mutableStateOf(false) }

    LaunchedEffect(record, lifecycle) {
        // Each return to RESUMED reruns the read; leaving that state cancels it.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            val seen = withContext(Dispatchers.IO) {
                appContext
                    .getSharedPreferences("community_adaptation", Context.MODE_PRIVATE)
                    .getBoolean(record.seenKey(), false)
            }
            // Only ever sets true; closing the dialog is the only path back to false.
            if (!seen) visible = true
        }
    }

    if (!visible) return
    AlertDialog(
        onDismissRequest = { visible = false },
        confirmButton = {
            TextButton(onClick = { visible = false }) { Text("知道了") }
        },
        dismissButton = {
            TextButton(onClick = {
                visible = false
                onAbout()
            }) { Text("查看详情") }
        },
        title = { Text("适配版本") },
        text = {
            Text(
                buildString {
                    append("${record.systemName()} 由 ${record.maintainer()} 提供适配。")
                    // A null feedback URL selects the message that points users to the main
                    // project.
                    if (record.maintainerFeedbackUrl() == null) {
                        append("\n暂无已确认的适配者反馈入口，问题请反馈至主项目。")
                    } else {
                        append("\n该系统的兼容性问题，请优先向适配者反馈。")
                    }
                },
            )
        },
    )

    // Runs once the dialog is first composed and again only if the record changes, so the record
    // counts as seen even if the user never taps a button.
    DisposableEffect(record) {
        appContext
            .getSharedPreferences("community_adaptation", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(record.seenKey(), true)
            .apply()
        onDispose {}
    }
}
