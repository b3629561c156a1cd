/*
 * Routes an export to the launches-only or full DiagnosticsStore writer by the flag.
 */
package dev.local.sunwindowdemo.features.diagnostics

import android.content.Context
import android.net.Uri

internal fun exportArchive(launchesOnly: Boolean, application: Context, uri: Uri) {
    if (launchesOnly) DiagnosticsStore.exportLaunches(application, uri) else DiagnosticsStore.export(application, uri)
}
