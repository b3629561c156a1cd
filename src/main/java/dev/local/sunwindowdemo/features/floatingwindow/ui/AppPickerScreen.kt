/*
 * Shows a toggle list of apps that edits either the blocked packages or the window-excluded
 * packages, chosen by windowExclusions. When both windowExclusions and showSystemApps are set, it
 * loads the installed system apps off the main thread and merges them with the controller's
 * launchable apps. Each toggle builds the next selection from the current one and hands it to the
 * matching controller setter. The list counts as loaded only once the controller catalog and any
 * pending system-app query are both done.
 */
package dev.local.sunwindowdemo.features.floatingwindow.ui

import android.content.pm.ApplicationInfo
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.AppCatalog
import dev.local.sunwindowdemo.LaunchableApp
import dev.local.sunwindowdemo.WindowController
import dev.local.sunwindowdemo.core.ui.AppListIcon
import dev.local.sunwindowdemo.core.ui.IconToggleRow
import dev.local.sunwindowdemo.features.gamemode.AppListPicker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun AppPickerScreen(
    controller: WindowController,
    bottomInset: Dp = 0.dp,
    windowExclusions: Boolean = false,
    showSystemApps: Boolean = false,
) {
    val appPreferences = controller.preferences
    val selectedPackages =
        if (windowExclusions) appPreferences.windowExcludedPackages else appPreferences.blocked
    // This uses the same flag as selectedPackages, so reads and writes always target the same
    // preference.
    val saveSelection = if (windowExclusions) controller::windowExcludedPackages else controller::blocked
    val context = LocalContext.current
    // The state restarts whenever either key changes. It stays null while the query runs, and the
    // loaded check below reads that null as still loading.
    val systemApps by produceState<List<LaunchableApp>?>(
        initialValue = null,
        key1 = windowExclusions,
        key2 = showSystemApps,
    ) {
        // Only the exclusion picker with system apps needs this query. Every other case resolves
        // to an empty list at once, so loading is not held back.
        value = if (windowExclusions && showSystemApps) {
            withContext(Dispatchers.IO) {
                // System and updated system apps, excluding this app itself
                context.packageManager.getInstalledApplications(0)
                    .filter { info ->
                        info.packageName != context.packageName &&
                            info.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                    }.mapNotNull { info ->
                        runCatching {
                            // runCatching drops an app whose label or icon fails to load rather
                            // than failing the whole list.
                            LaunchableApp(
                                packageName = info.packageName,
                                label = info.loadLabel(context.packageManager).toString(),
                                icon = info.loadIcon(context.packageManager),
                            )
                        }.getOrNull()
                    }
            }
        } else {
            emptyList()
        }
    }
    val launchableApps = controller.apps
    // Launchable apps come first, so distinctBy keeps the controller's entry when a package
    // appears in both lists. The sort goes by section, then label, then package name, so equal
    // labels still get a fixed order.
    val appCatalog = remember(launchableApps, systemApps, windowExclusions, showSystemApps) {
        if (windowExclusions && showSystemApps) {
            (launchableApps + systemApps.orEmpty())
                .distinctBy { app -> app.packageName }
                .sortedWith(compareBy(
                    { app -> AppCatalog.sectionForLabel(app.label) },
                    { app -> app.label },
                    { app -> app.packageName },
                ))
        } else {
            launchableApps
        }
    }

    AppListPicker(
        apps = appCatalog,
        title = "已选择 ${selectedPackages.size} 个应用",
        bottomInset = bottomInset,
        modifier = Modifier.widthIn(max = 680.dp),
        loaded = controller.catalogLoaded &&
            (!windowExclusions || !showSystemApps || systemApps != null),
    ) { app ->
        IconToggleRow(
            title = app.label,
            subtitle = app.packageName,
            checked = app.packageName in selectedPackages,
            onCheckedChange = { isChecked ->
                val nextValues = if (isChecked) {
                    // A new value is built rather than changing the current one, and saveSelection
                    // stores the whole result.
                    selectedPackages + app.packageName
                } else {
                    selectedPackages - app.packageName
                }
                saveSelection(nextValues)
            },
        ) {
            AppListIcon(app)
        }
    }
}
