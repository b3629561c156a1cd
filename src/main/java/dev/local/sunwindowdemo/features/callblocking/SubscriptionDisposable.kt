/*
 * Undoes a DisposableEffect's registrations when it ends by removing the preferences listener, the
 * SIM subscription listener and the lifecycle observer, so none outlives the effect.
 */
package dev.local.sunwindowdemo.features.callblocking

import android.content.SharedPreferences
import android.telephony.SubscriptionManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class SubscriptionDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
    private val listening: Boolean,
    private val effectScope: DisposableEffectScope,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val subscriptions: SubscriptionManager,
    private val simListener: SimSubscriptionListener,
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        if (listening) with(effectScope) {
            // The SIM listener is removed only when listening is true, and runCatching swallows
            // any exception so the lifecycle observer below is still removed.
            runCatching { subscriptions.removeOnSubscriptionsChangedListener(simListener) }
        }
        lifecycle.removeObserver(observer)
    }
}
