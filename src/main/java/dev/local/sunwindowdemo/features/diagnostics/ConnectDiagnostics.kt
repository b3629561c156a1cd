/*
 * Forwards a diagnostics connect request to DiagnosticsStore with the caller's context.
 */
package dev.local.sunwindowdemo.features.diagnostics

import android.content.Context

suspend fun connectDiagnostics(application: Context) = DiagnosticsStore.connect(application)
