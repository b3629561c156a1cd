/*
 * Holds three preference stores, each paired with its own change listener, and serves as the
 * result a Compose DisposableEffect returns, so disposing it removes all three listeners.
 */
package dev.local.sunwindowdemo.features.shade

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class ShadeScreenDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
    private val icons: SharedPreferences,
    private val themeListener: SharedPreferences.OnSharedPreferenceChangeListener,
    private val navbar: SharedPreferences,
    private val navbarListener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    /**
     * Each listener is removed only from the store passed beside it in the constructor.
     */
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        icons.unregisterOnSharedPreferenceChangeListener(themeListener)
        navbar.unregisterOnSharedPreferenceChangeListener(navbarListener)
    }
}
