/*
 * Delegates starting diagnostics to DiagnosticsStore, passing the caller's context through.
 */
package dev.local.sunwindowdemo.features.diagnostics

import android.content.Context

suspend fun startDiagnostics(application: Context) = DiagnosticsStore.start(application)
