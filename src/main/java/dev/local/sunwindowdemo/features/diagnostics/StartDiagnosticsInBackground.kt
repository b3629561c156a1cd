/*
 * Runs startDiagnostics on the IO dispatcher, so the caller suspends rather than doing that work
 * on its own thread.
 */
package dev.local.sunwindowdemo.features.diagnostics

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun startDiagnosticsInBackground(application: Context) {
        withContext(Dispatchers.IO) {
            startDiagnostics(application)
        }
    }
