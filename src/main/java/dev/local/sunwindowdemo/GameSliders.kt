/*
 * Provides the brightness curve that GameSliderState uses in both directions, an icon lookup in
 * the resources of the package named by Wire.PKG, and the default reflective brightness writer.
 */
package dev.local.sunwindowdemo

import android.content.Context
import android.graphics.drawable.Drawable
import android.hardware.display.DisplayManager
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.round
import kotlin.math.sqrt

internal fun gameBrightnessLinear(progress: Int, max: Int = 1000): Float {
    val p = progress.coerceIn(0, max).toFloat() / max
    // Gamma curve: squared below 0.5, exponential above; the result is scaled down by 12.
    val nits = if (p <= 0.5f) {
        val v = p / 0.5f
        v * v
    } else {
        0.28466892f + exp((p - 0.5599107f) / 0.17883277f)
    }
    // Example: progress 500 gives p 0.5, nits 1 and about 0.083; progress 1000 gives nits of about
    // 12, so 1.0.
    return (nits / 12f).coerceIn(0f, 1f)
}

// Inverse of gameBrightnessLinear.
internal fun gameBrightnessProgress(linear: Float): Int {
    val nits = linear.coerceIn(0f, 1f) * 12f
    // The threshold of 1 matches p 0.5 in the forward curve, so 1/12 maps back to 500.
    val p = if (nits <= 1f) {
        sqrt(nits) * 0.5f
    } else {
        ln(nits - 0.28466892f) * 0.17883277f + 0.5599107f
    }
    return round(1000 * p).toInt().coerceIn(0, 1000)
}

internal fun gameSliderIcon(context: Context, name: String): Drawable? =
    runCatching {
        // Returns null when the package context, the lookup or the load fails; identifier 0 means
        // the name was not found.
        val packageContext = context.createPackageContext(Wire.PKG, 0)
        val id = packageContext.resources.getIdentifier(name, "drawable", Wire.PKG)
        if (id == 0) null else packageContext.getDrawable(id)
    }.getOrNull()

/**
 * Rejects values outside 0..1 before the reflective setBrightness call; exceptions reach the
 * caller, which then disables the slider.
 */
internal fun systemBrightnessWriter(context: Context): (Float) -> Unit = { value ->
    require(value.isFinite() && value in 0f..1f)
    val display = context.display ?: error("No display")
    val manager = context.getSystemService(DisplayManager::class.java)
    manager.javaClass
        .getMethod("setBrightness", Int::class.javaPrimitiveType, Float::class.javaPrimitiveType)
        .invoke(manager, display.displayId, value)
}
