/*
 * Holds one immutable snapshot of window settings, where every field has a default, so an empty
 * constructor call yields a complete configuration.
 */
package dev.local.sunwindowdemo

/**
 * Being a data class, two instances are equal when every field matches, and a change is a copy
 * call naming only the altered fields. The collection fields use read-only interfaces, so they are
 * not mutated through this type.
 */
data class WindowPreferences(
    val enabled: Boolean = true,
    val longBackWindow: Boolean = false,
    val apps: List<String> = emptyList(),
    val targetLabels: Map<String, String> = emptyMap(),
    val blocked: Set<String> = emptySet(),
    val heat: Int = 36,
    val distance: Int = 42,
    val selectionDistance: Int = 90,
    val radius: Int = 180,
    val icon: Int = 44,
    val fanCount: Int = 4,
    val hideTopHint: Boolean = false,
    val showHeat: Boolean = false,
    val menuBlur: Boolean = false,
    val windowDim: Int = 20,
    val landscapeOff: Boolean = true,
    val keyboardOff: Boolean = true,
    val autoMinimizeOnOpen: Boolean = true,
    val endOnClose: Boolean = false,
    val keepEdgeAwake: Boolean = false,
    val hideRecents: Boolean = false,
    val doubleClose: Boolean = false,
    val notificationWindow: Boolean = true,
    val landscapeShareWindow: Boolean = true,
    val contactSwitch: Boolean = false,
    val swipeMini: Boolean = false,
    val swipeMiniHint: Boolean = true,
    val windowExcludedPackages: Set<String> = emptySet()
)
