/*
 * Passes the platform's subscription-change callback on to the package-level refresh, using the
 * context and seven shared states it was built with. Any SIM change therefore goes through the
 * same reload path as other refreshes.
 */
package dev.local.sunwindowdemo.features.smsblocking

import android.content.Context
import android.os.Bundle
import android.telephony.SubscriptionManager
import androidx.compose.runtime.MutableState

internal class SimListener(
    private val context: Context,
    private val configDelegate: MutableState<Bundle>,
    private val recordsDelegate: MutableState<List<Bundle>>,
    private val selectedRecordDelegate: MutableState<Bundle?>,
    private val simsDelegate: MutableState<List<SimEntry>>,
    private val contactsPermissionDelegate: MutableState<Boolean>,
    private val permissionDelegate: MutableState<Boolean>,
) : SubscriptionManager.OnSubscriptionsChangedListener() {
    override fun onSubscriptionsChanged() {
        // The listener keeps only references, so anything refresh writes lands in the same
        // MutableState objects the composable reads.
        refresh(
            context,
            configDelegate,
            recordsDelegate,
            selectedRecordDelegate,
            simsDelegate,
            contactsPermissionDelegate,
            permissionDelegate,
        )
    }
}
