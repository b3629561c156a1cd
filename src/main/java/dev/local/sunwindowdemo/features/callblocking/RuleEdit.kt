/*
 * Holds one pending edit: a slot, an optional index, and text.
 */
package dev.local.sunwindowdemo.features.callblocking

internal data class RuleEdit(val slot: Int, val index: Int?, val value: String)
