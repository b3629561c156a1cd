/*
 * Builds the app's Material expressive theme. It picks a dynamic or fixed light or dark colour
 * scheme, and swaps in translucent surfaces when a wallpaper mode is set. It then tints the
 * hosting window and system bars from the resulting surfaceContainer colour and draws a wallpaper
 * backdrop beneath the content. A counter that a SystemPalette callback increments is a remember
 * key of the scheme, so a palette change rebuilds it. The window tinting runs as a SideEffect
 * after each composition and is skipped for transparent windows.
 */
package dev.local.sunwindowdemo.core.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.ColorDrawable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File

/**
 * Application theme: a dynamic or static colour scheme, translucent surfaces when a
 * wallpaper is shown behind the UI, and the expressive motion scheme.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ComplementsTheme(
    dark: Boolean = isSystemInDarkTheme(),
    dynamic: Boolean = true,
    transparentWindow: Boolean = false,
    wallpaperMode: Int = 0,
    wallpaperRevision: Int = 0,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Rebuild the colour scheme whenever the configuration changes.
    val configuration = LocalConfiguration.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Bumped whenever the system palette changes, so the colour scheme below is rebuilt.
    // The palette is also re-checked on every resume.
    val motion = MotionScheme.expressive()
    // The counter is keyed on context alone, so it survives toggling dynamic. Its value is used
    // only as a remember key, never read as a number.
    val dynamicPalette = remember(context) { mutableIntStateOf(0) }
    if (dynamic) {
        // This is registered only while dynamic is true. Leaving dynamic mode disposes the effect,
        // which removes the observer and closes the monitor, so no callback outlives it.
        DisposableEffect(context, lifecycle) {
            val monitor = SystemPalette(context) {
                dynamicPalette.intValue++
            }
            // Every ON_RESUME calls recheck on the monitor. Any increment that follows changes the
            // remember key of the colour scheme below.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) monitor.recheck()
            }
            lifecycle.addObserver(observer)
            onDispose {
                lifecycle.removeObserver(observer)
                monitor.close()
            }
        }
    }

    // Any counter bump, new context, configuration or flag change recomputes the scheme. Otherwise
    // the same instance is reused across recompositions.
    val colorScheme = remember(
        dynamicPalette.intValue,
        context,
        configuration,
        dynamic,
        dark,
    ) {
        // dynamic takes priority: when it is true the hard-coded colours are never used, and dark
        // only selects the dynamic light or dark variant.
        when {
            dynamic && dark -> dynamicDarkColorScheme(
                context,
            )

            dynamic -> dynamicLightColorScheme(
                context,
            )

            dark -> darkColorScheme(
                primary = Color(0xFFB5C9ED),
                background = Color(0xFF141318),
                surface = Color(0xFF141318),
                surfaceContainerLow = Color(0xFF1D1C22),
                surfaceContainerHighest = Color(0xFF35343B),
            )

            else -> lightColorScheme(
                primary = Color(0xFF405F91),
                background = Color(0xFFEFEEF6),
                surface = Color(0xFFEFEEF6),
                surfaceContainerLow = Color(0xFFFAF8FE),
                surfaceContainerHighest = Color(0xFFE2E2EC),
            )
        }
    }

    // With a wallpaper behind the UI, the background is cleared and the surfaces
    // become translucent so the wallpaper shows through.
    val effectiveScheme = if (wallpaperMode > 0) {
        // Surfaces are replaced with the fixed dark colours even when the scheme is dynamic, so in
        // wallpaper mode surfaces ignore the system palette while primary and other roles keep it.
        // Alpha rises with container level, from 0.62 for surface to 0.72 for the highest
        // container.
        if (dark) {
            colorScheme.copy(
                background = Color.Transparent,
                surface = Color(0xFF141318).copy(alpha = 0.62f),
                surfaceContainer = Color(0xFF141318).copy(alpha = 0.62f),
                surfaceContainerLow = Color(0xFF1D1C22).copy(alpha = 0.66f),
                surfaceContainerHighest = Color(0xFF35343B).copy(alpha = 0.72f),
            )
        } else {
            // The light variant uses slightly higher alphas, from 0.66 to 0.76, than the dark one.
            colorScheme.copy(
                background = Color.Transparent,
                surface = Color(0xFFEFEEF6).copy(alpha = 0.66f),
                surfaceContainer = Color(0xFFEFEEF6).copy(alpha = 0.66f),
                surfaceContainerLow = Color(0xFFFAF8FE).copy(alpha = 0.70f),
                surfaceContainerHighest = Color(0xFFE2E2EC).copy(alpha = 0.76f),
            )
        }
    } else {
        colorScheme
    }

    // Walk the ContextWrapper chain down to the hosting Activity and tint its window
    // and system bar icons to match the surface container colour.
    val view = LocalView.current
    SideEffect {

        var activityContext: Context = context
        // The walk stops at the first Activity or at a context that is not a wrapper. If no
        // Activity is reached, window is null and nothing is tinted.
        while (activityContext is ContextWrapper && activityContext !is Activity) {
            activityContext = activityContext.baseContext
        }
        val window = (activityContext as? Activity)?.window
        if (window != null && !transparentWindow) {
            // The window background takes the surfaceContainer colour, so any area the content
            // leaves uncovered shows the same colour.
            window.setBackgroundDrawable(ColorDrawable(effectiveScheme.surfaceContainer.toArgb()))

            // The threshold is 0.5 on relative luminance. For example, in dark wallpaper mode
            // surfaceContainer is based on 0xFF141318, whose luminance is near 0, giving false, so
            // the bars draw light icons.
            val isLightSurface = effectiveScheme.surfaceContainer.luminance() > 0.5f
            val insetsController = WindowCompat.getInsetsController(window, view)
            insetsController.isAppearanceLightStatusBars = isLightSurface
            insetsController.isAppearanceLightNavigationBars = isLightSurface

            // Keep both system bars fully transparent, without the platform's contrast scrim.
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
            window.navigationBarColor = android.graphics.Color.TRANSPARENT
            window.statusBarColor = android.graphics.Color.TRANSPARENT
        }
    }

    // transparentWindow suppresses the backdrop even when a wallpaper mode is set, although the
    // translucent scheme above still applies. Mode 2 also turns on blur.
    val wallpaperActive = wallpaperMode > 0 && !transparentWindow
    val uiPreferences = remember(context) { UiPreferences(context) }
    MaterialExpressiveTheme(
        colorScheme = effectiveScheme,
        motionScheme = motion,
    ) {

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The backdrop is declared before content, so the Box draws it underneath. The file
            // path is fixed, and only wallpaperRevision varies between wallpapers.
            WallpaperBackdrop(
                enabled = wallpaperActive,
                useCustom = uiPreferences.hasCustomWallpaper,
                customFile = File(context.filesDir, UiPreferences.CUSTOM_WALLPAPER_FILE),
                revision = wallpaperRevision,
                dark = dark,
                blurRadius = if (wallpaperMode == 2) 24 else 0,
            )
            content()
        }
    }
}
