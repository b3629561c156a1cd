/*
 * Shows a refresh icon button that opens a menu with one item per RestartKind; picking an item
 * runs restartMessage on the IO dispatcher and shows the returned text as a long toast. The shared
 * busy flag disables the button and drops further picks until that toast has been attempted.
 */
package dev.local.sunwindowdemo.home

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import dev.local.sunwindowdemo.core.ui.SettingsMenu
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AmadeusRestartMenu() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var expanded by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    fun execute(kind: RestartKind) {
        // Ignores picks while a request is in flight, so two root commands are never launched from
        // this menu at once.
        if (busy) return
        busy = true
        expanded = false
        scope.launch {
            val message = withContext(Dispatchers.IO) { restartMessage(context, kind) }
            // runCatching keeps an exception from Toast from skipping the reset of busy on the
            // next line.
            runCatching { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
            busy = false
        }
    }

    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { expanded = true }, enabled = !busy) {
            Icon(Icons.Filled.Refresh, contentDescription = "重启")
        }
        SettingsMenu(expanded, { expanded = false }) {
            // Items follow the enum's declaration order.
            RestartKind.entries.forEach { kind ->
                DropdownMenuItem(text = { Text(kind.label) }, onClick = { execute(kind) })
            }
        }
    }
}
