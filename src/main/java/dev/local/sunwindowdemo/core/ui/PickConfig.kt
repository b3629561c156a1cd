package dev.local.sunwindowdemo.core.ui

/** 選取功能的設定快照（由 PickPrefs 讀出、存回）。 */
data class PickConfig(
    val enabled: Boolean = true,
    val holdMs: Int = 500,
    val sysSelect: Boolean = true,
    val suppress: Boolean = false,
    val suggestMode: Boolean = true,
    val hapticOff: Boolean = false,
    val freeformGesture: Boolean = true,
    val sensitivity: Int = 1,
    val excluded: Set<String> = emptySet()
)
