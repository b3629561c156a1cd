/*
 * Pairs the current diagnostics state Bundle with whether the background launch log has any
 * recorded events.
 */
package dev.local.sunwindowdemo.features.diagnostics

import android.content.Context
import android.os.Bundle
import dev.local.sunwindowdemo.features.background.BackgroundLaunchLog

suspend fun diagnosticsStateWithLogs(application: Context): Pair<Bundle, Boolean> =
    DiagnosticsStore.state() to BackgroundLaunchLog.hasEvents(application)
