/*
 * Builds the About page: a centered header with the launcher icon, app name and a tappable version
 * label, then link rows, backup settings, and a developer tools group that appears only after
 * enough version taps. Link rows open external pages through the platform URI handler. Rows about
 * the adaptation maintainer appear only when a community adaptation is present. Licenses, logs and
 * tools are opened through the caller's callbacks.
 */
package dev.local.sunwindowdemo.home

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.R
import dev.local.sunwindowdemo.core.adaptation.CommunityAdaptation
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup

@Composable
fun AboutScreen(onLicenses: () -> Unit, onTools: () -> Unit, onLogs: () -> Unit = {}) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // The adaptation lookup runs once per composition entry. A null result hides the maintainer
    // row and switches the feedback row to its defaults.
    val community = remember { CommunityAdaptation.current() }
    // The tap count uses plain remember, so it resets to zero on configuration change. The
    // revealed flag uses rememberSaveable, so the tools stay shown once unlocked.
    var versionTaps by remember { mutableIntStateOf(0) }
    var toolsVisible by rememberSaveable { mutableStateOf(false) }
    // Renders the launcher drawable once into a 192×192 bitmap so Image can display it.
    // requireNotNull throws if the resource cannot be loaded.
    val icon = remember {
        val drawable = requireNotNull(context.getDrawable(R.mipmap.ic_launcher))
        Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888).also {
            drawable.setBounds(0, 0, 192, 192)
            drawable.draw(Canvas(it))
        }.asImageBitmap()
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(bitmap = icon, contentDescription = null, modifier = Modifier.size(72.dp))
        Text(
            context.getString(R.string.app_name),
            modifier = Modifier.padding(top = 16.dp),
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            "版本 1.2fix",
            modifier = Modifier
                .clickable {
                    // Seven taps on the version reveal the developer tools.
                    versionTaps += 1
                    // Taps past the seventh keep incrementing but only set the already-true flag
                    // again.
                    if (versionTaps >= 7) toolsVisible = true
                }
                .padding(12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    SettingsGroup {
        SettingRow("开发者", "ExampleAuthor", onClick = { uriHandler.openUri("https://code.example/ExampleAuthor") })
        community?.let {
            SettingRow(
                "适配者",
                "${it.maintainer()} · ${it.systemName()}",
                onClick = { uriHandler.openUri(it.authorUrl()) },
            )
        }
        SettingRow(
            "项目主页",
            onClick = { uriHandler.openUri("https://code.example/ExampleAuthor/NativeComplements") },
        )
        // Subtitle: no adaptation gives no subtitle. An adaptation whose maintainerFeedbackUrl is
        // null gives the main-project label. Otherwise it shows the maintainer. Tapping opens the
        // adaptation's feedbackUrl, falling back to the main issues page when there is no
        // adaptation or that URL is null.
        SettingRow(
            "反馈问题",
            community?.let { if (it.maintainerFeedbackUrl() == null) "主项目" else it.maintainer() },
            onClick = {
                uriHandler.openUri(
                    community?.feedbackUrl() ?: "https://code.example/ExampleAuthor/NativeComplements/issues"
                )
            },
        )
        SettingRow("诊断日志", onClick = onLogs)
        SettingRow("开源许可", onClick = onLicenses)
    }

    BackupSettings()

    // The spacer separates this group from the backup settings above it.
    if (toolsVisible) {
        Spacer(Modifier.height(24.dp))
        SettingsGroup {
            SettingRow("开发者工具", onClick = onTools)
        }
    }
}
