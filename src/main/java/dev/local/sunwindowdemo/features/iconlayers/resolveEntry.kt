/*
 * Resolves icon assets for one app from its saved policy, and returns null instead of propagating
 * any exception thrown while resolving.
 */
package dev.local.sunwindowdemo.features.iconlayers

import android.content.Context

import androidx.compose.runtime.MutableState

import dev.local.sunwindowdemo.LaunchableApp

internal suspend fun resolveEntry(
    context: Context,
    app: LaunchableApp,
    saved: IconPolicy,
    generation: String,
    matched: MutableState<Boolean>,
): IconAssets.Entry? = runCatching {
    IconAssets.resolve(
        context,
        app.packageName,
        saved,
        // The generation is only passed on when the app belongs to it.
        generation.takeIf { matched.value }.orEmpty(),
        192,
        true,
    )
}.getOrNull()
