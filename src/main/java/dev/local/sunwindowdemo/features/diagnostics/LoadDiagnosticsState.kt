/*
 * Returns DiagnosticsStore's current state Bundle on the calling thread, without switching
 * dispatcher.
 */
package dev.local.sunwindowdemo.features.diagnostics

import android.os.Bundle

internal fun loadDiagnosticsState(): Bundle = DiagnosticsStore.state()
