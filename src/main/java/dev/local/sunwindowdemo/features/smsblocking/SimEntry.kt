/*
 * Immutable record pairing a slot number with a display name and a subscription ID.
 */
package dev.local.sunwindowdemo.features.smsblocking

data class SimEntry(
    val slot: Int,
    val name: String,
    val subscriptionId: Int,
)
