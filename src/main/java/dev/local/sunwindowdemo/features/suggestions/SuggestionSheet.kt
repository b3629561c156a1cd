/*
 * Lists the four sheet kinds, and their ordinals follow declaration order.
 */
package dev.local.sunwindowdemo.features.suggestions

internal enum class SuggestionSheet { Bluetooth, HeadsetVolume, Otp, Button }
