/*
 * Asks RootCommand for root access and returns its boolean result unchanged.
 */
package dev.local.sunwindowdemo.features.diagnostics

import android.content.Context
import dev.local.sunwindowdemo.core.RootCommand

suspend fun requestRootAccess(application: Context): Boolean = RootCommand.requestRoot(application)
