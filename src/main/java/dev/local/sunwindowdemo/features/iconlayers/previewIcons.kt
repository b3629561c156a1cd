/*
 * Builds three preview bitmaps at size 192 for an app: the main icon, a monochrome icon and a
 * notification icon. The result always has three slots in that order, with null where a layer is
 * missing.
 */
package dev.local.sunwindowdemo.features.iconlayers

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import dev.local.sunwindowdemo.LaunchableApp

internal suspend fun previewIcons(
    context: Context,
    app: LaunchableApp,
    entry: State<IconAssets.Entry?>,
    activeColor: Int,
): List<ImageBitmap?> {
    val assets = entry.value
    // The main icon comes from the imported layers only when colors changed and are not native.
    // For example, a null entry or native colors fall back to the installed app icon.
    val main = assets
        ?.takeIf { current -> current.colorChanged() && !current.nativeColor() }
        ?.let { imported ->
            ImportedIcon(
                context.getResources(),
                imported.background(),
                imported.foreground(),
                imported.mono(),
            )
        }
        ?: context.packageManager.getApplicationIcon(app.packageName)
    val monochrome = assets?.mono()?.let { bitmap ->
        BitmapDrawable(context.resources, bitmap).apply {
            // SRC_IN keeps only the bitmap's alpha shape and fills it with the tint.
            setColorFilter(activeColor, PorterDuff.Mode.SRC_IN)
        }
    }
    val notification = assets?.notification()?.let { bitmap ->
        BitmapDrawable(context.resources, bitmap).apply {
            setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        }
    }
    fun render(drawable: Drawable?): ImageBitmap? = drawable?.let {
        IconImages.render(it, 192).asImageBitmap()
    }
    return listOf(render(main), render(monochrome), render(notification))
}
