/*
 * Enumerates the two shade sections, DesktopDisplay and Controls.
 */
package dev.local.sunwindowdemo.features.shade

enum class ShadeSection { DesktopDisplay, Controls }
