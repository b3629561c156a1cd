/*
 * Shows an app's list icon. The bitmap is made off the main thread from the icon the app list
 * already holds, or from the package manager when the app carries none; until then, or when the
 * package has no icon, an empty box of the same size keeps the row layout steady.
 */
package dev.local.sunwindowdemo.core.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import dev.local.sunwindowdemo.LaunchableApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun appListIconBitmap(context: Context, app: LaunchableApp): Bitmap? =
    withContext(Dispatchers.IO) {
        runCatching {
            (app.icon ?: context.packageManager.getApplicationIcon(app.packageName)).toBitmap(96, 96)
        }.getOrNull()
    }

@Composable
fun AppListIcon(app: LaunchableApp) {
    val context = LocalContext.current
    val bitmap by produceState<ImageBitmap?>(null, app) { value = loadAppListIconBitmap(context, app) }
    val image = bitmap
    if (image == null) Box(Modifier.size(40.dp))
    else Image(image, contentDescription = null, modifier = Modifier.size(40.dp))
}
