/*
 * Bridges SubscriptionManager's change callback to the call blocking screen's Compose state by
 * handing the caller's MutableState holders to refresh, so whatever refresh writes into them
 * reaches the UI.
 */
package dev.local.sunwindowdemo.features.callblocking

import android.content.Context
import android.os.Bundle
import android.telephony.SubscriptionManager
import androidx.compose.runtime.MutableState
import dev.local.sunwindowdemo.features.smsblocking.SimEntry

// Reloads the call blocking state whenever the SIM subscriptions change.
class SimSubscriptionListener(
    private val context: Context,
    private val config: MutableState<Bundle>,
    private val records: MutableState<List<Bundle>>,
    private val sims: MutableState<List<SimEntry>>,
    private val contactsPermission: MutableState<Boolean>,
    private val permission: MutableState<Boolean>,
) : SubscriptionManager.OnSubscriptionsChangedListener() {
    override fun onSubscriptionsChanged() {
        // Arguments are positional, and the two Boolean states share a type, so swapping them
        // would still compile.
        context.refresh(
            config,
            records,
            sims,
            contactsPermission,
            permission,
        )
    }
}
