/*
 * Returns the current diagnostics state Bundle from DiagnosticsStore, with no context needed.
 */
package dev.local.sunwindowdemo.features.diagnostics

import android.os.Bundle

suspend fun diagnosticsState(): Bundle = DiagnosticsStore.state()
