/*
 * Checks whether the app's package name is among the packages listed for the given generation.
 */
package dev.local.sunwindowdemo.features.iconlayers

import android.content.Context

import dev.local.sunwindowdemo.LaunchableApp

internal suspend fun isAppInGeneration(
    context: Context,
    generation: String,
    app: LaunchableApp,
): Boolean = IconLibrary.packages(context, generation).contains(app.packageName)
