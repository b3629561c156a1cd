/*
 * Converts an app's list icon into a Compose ImageBitmap, or returns null when no bitmap is
 * produced.
 */
package dev.local.sunwindowdemo.core.ui

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import dev.local.sunwindowdemo.LaunchableApp

internal suspend fun loadAppListIconBitmap(context: Context, app: LaunchableApp): ImageBitmap? =
    appListIconBitmap(context, app)?.asImageBitmap()
