/*
 * Carries one quick toggle's id, display label and optional icon bitmap.
 */
package dev.local.sunwindowdemo

import androidx.compose.ui.graphics.ImageBitmap

internal data class GameQuickItem(val id: String, val label: String, val icon: ImageBitmap?)
