/*
 * Undoes the registrations a disposable effect made. It removes the preference listener, then the
 * SIM subscription listener if one was added, and finally the lifecycle observer, all in one
 * dispose call.
 */
package dev.local.sunwindowdemo.features.smsblocking

import android.content.SharedPreferences
import android.telephony.SubscriptionManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class SimSubscriptionDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
    private val listening: Boolean,
    private val thisDisposableEffect: DisposableEffectScope,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val subscriptions: SubscriptionManager,
    private val simListener: SimListener,
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        // The listening flag records whether the subscription listener was registered, so removal
        // is attempted only in that case.
        if (listening) {
            with(thisDisposableEffect) {
                // runCatching swallows any exception from this removal, so the lifecycle observer
                // below is still removed.
                runCatching { subscriptions.removeOnSubscriptionsChangedListener(simListener) }
            }
        }
        lifecycle.removeObserver(observer)
    }
}
