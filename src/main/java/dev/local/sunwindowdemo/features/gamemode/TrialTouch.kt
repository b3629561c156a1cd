/*
 * Pairs a touch position with whether that touch was blocked.
 */
package dev.local.sunwindowdemo.features.gamemode

import androidx.compose.ui.geometry.Offset

internal data class TrialTouch(
    val position: Offset,
    val blocked: Boolean,
)
