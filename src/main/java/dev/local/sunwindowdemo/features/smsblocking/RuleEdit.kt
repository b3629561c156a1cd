/*
 * Immutable record of a slot, an optional index, a text value and a keyword flag.
 */
package dev.local.sunwindowdemo.features.smsblocking

internal data class RuleEdit(
    val slot: Int,
    val index: Int?,
    val value: String,
    val keyword: Boolean,
)
