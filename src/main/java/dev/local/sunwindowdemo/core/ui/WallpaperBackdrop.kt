/*
 * Draws a full-screen backdrop from a user-chosen image file or from the system wallpaper,
 * optionally blurred, with a translucent light or dark scrim on top. The bitmap is loaded again
 * only when enabled, useCustom or revision changes. The system wallpaper is first copied with root
 * into app storage; if that fails, WallpaperManager is used. Any failure leaves the bitmap null,
 * and then nothing at all is drawn.
 */
package dev.local.sunwindowdemo.core.ui

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import dev.local.sunwindowdemo.core.RootCommand
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun WallpaperBackdrop(enabled: Boolean, useCustom: Boolean, customFile: File, revision: Int, dark: Boolean, blurRadius: Int = 0) {
    val context = LocalContext.current
    // customFile, dark and blurRadius are not keys. Changing only the file path does not reload
    // the image, so callers must change revision to force a fresh decode. dark and blurRadius only
    // change how the image is drawn.
    val bitmap by produceState<Bitmap?>(null, enabled, useCustom, revision) {
        if (!enabled) { value = null; return@produceState }
        // The root copy and the decode run off the main thread, so a slow or pending su prompt
        // does not freeze the screen; until it arrives, the previous bitmap or nothing is drawn.
        value = withContext(Dispatchers.IO) { runCatching {
            // If useCustom is true but the file is missing, this falls through to the system
            // wallpaper instead of showing nothing.
            if (useCustom && customFile.exists()) {
                BitmapFactory.decodeFile(customFile.absolutePath)
            } else {
                // Try direct read via root first, then fall back to WallpaperManager
                val destFile = java.io.File(context.filesDir, "sys_wallpaper.img")
                val rootOk = runCatching {
                    val out = RootCommand.run(
                        context,
                        "cp /data/system/users/0/wallpaper '${destFile.absolutePath}' && chmod 644 '${destFile.absolutePath}' && echo ok",
                        timeoutSeconds = 10,
                    )
                    // The copy succeeds only if the output contains the echo marker and the copied
                    // file exists. Any exception thrown here also counts as failure through
                    // getOrDefault.
                    out.contains("ok") && destFile.exists()
                }.getOrDefault(false)

                if (rootOk) {
                    BitmapFactory.decodeFile(destFile.absolutePath)
                } else {
                    // Fallback: WallpaperManager
                    val drawable = WallpaperManager.getInstance(context).drawable
                    (drawable as? BitmapDrawable)?.bitmap?.copy(Bitmap.Config.ARGB_8888, false)
                        ?: drawable?.toBitmap()
                }
            }
        }.getOrNull() }
    }
    val image = bitmap ?: return

    // Crop fills the screen and keeps the aspect ratio. Blur is applied only for a positive
    // radius, and Unbounded keeps the blur from being clipped to the image bounds.
    Image(
        bitmap = image.asImageBitmap(),
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier
            .fillMaxSize()
            .then(
                if (blurRadius > 0) Modifier.blur(
                    radius = blurRadius.dp,
                    edgeTreatment = BlurredEdgeTreatment.Unbounded,
                ) else Modifier,
            ),
    )
    // Scrim over the wallpaper
    Box(
        Modifier
            .fillMaxSize()
            .background(
                if (dark) Color.Black.copy(alpha = 0.52f) else Color.White.copy(alpha = 0.42f),
            ),
    )
}
