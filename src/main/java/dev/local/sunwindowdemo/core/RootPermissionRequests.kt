/*
 * Merges root probes, so a caller that arrives while a probe is pending awaits the same Deferred.
 */
package dev.local.sunwindowdemo.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal class RootPermissionRequests(private val scope: CoroutineScope) {
    private var inFlight: Deferred<Boolean>? = null
    private var startupRequested = false

    // The startup request runs at most once; concurrent callers share the pending probe.
    suspend fun request(startup: Boolean = false, probe: suspend () -> Boolean): Boolean? {
        val request = synchronized(this) {
            // A repeated startup call returns null without probing.
            if (startup && startupRequested) return null
            if (startup) startupRequested = true
            // A completed Deferred is replaced, so a later call probes again.
            inFlight?.takeUnless { it.isCompleted } ?: scope.async(start = CoroutineStart.LAZY) { probe() }
                .also {
                    inFlight = it
                    it.start()
                }
        }
        // The await happens outside the lock so that other callers can join the pending probe.
        return request.await()
    }
}
