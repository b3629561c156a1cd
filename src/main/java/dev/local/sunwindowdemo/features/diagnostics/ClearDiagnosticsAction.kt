/*
 * Clears the recorded diagnostics by delegating straight to DiagnosticsStore.
 */
package dev.local.sunwindowdemo.features.diagnostics

internal fun clearDiagnostics() {
    DiagnosticsStore.clear()
}
