/*
 * The settings UI for one page: a SettingsPage frame titled with the page's title, with a back
 * action on every page but Home, and the page's screen as its body. It provides LocalAppQuery,
 * which the app list pages filter by; those pages get a search action that shows the query field.
 * Home also carries the appearance menu. Opening another page goes through onOpenPage, which
 * starts it in its own activity.
 */
package dev.local.sunwindowdemo.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.WindowController
import dev.local.sunwindowdemo.core.ui.AppQueryField
import dev.local.sunwindowdemo.core.ui.LocalAppQuery
import dev.local.sunwindowdemo.core.ui.SettingsPage
import dev.local.sunwindowdemo.core.ui.UiPreferences
import dev.local.sunwindowdemo.features.background.BackgroundAdvancedScreen
import dev.local.sunwindowdemo.features.background.BackgroundAppScreen
import dev.local.sunwindowdemo.features.background.BackgroundScreen
import dev.local.sunwindowdemo.features.background.BackgroundWakeLocksScreen
import dev.local.sunwindowdemo.features.iconlayers.IconAppScreen
import dev.local.sunwindowdemo.features.iconlayers.IconDiagnosticsScreen
import dev.local.sunwindowdemo.features.iconlayers.IconLayersScreen
import dev.local.sunwindowdemo.features.shade.ShadeScreen
import dev.local.sunwindowdemo.features.shade.ShadeSection
import dev.local.sunwindowdemo.home.AboutScreen
import dev.local.sunwindowdemo.home.HomeScreen
import dev.local.sunwindowdemo.home.LicensesScreen
import dev.local.sunwindowdemo.home.ToolsScreen

/** Pages whose screens filter an app list by LocalAppQuery. */
private val appSearchPages = setOf(Page.Blocked, Page.WindowExclusions, Page.Motion, Page.GameMode)

@Composable
internal fun ModuleApp(
    controller: WindowController,
    page: Page,
    onOpenPage: (Page) -> Unit,
    onBack: () -> Unit,
    initialAppPackage: String?,
    onSelectApp: (String) -> Unit,
    onSelectBackgroundApp: (String) -> Unit,
    onSelectBackgroundAdvancedApp: (String) -> Unit,
    uiPrefs: UiPreferences,
    onDarkFollowSystemChange: (Boolean) -> Unit,
    onDarkOverrideChange: (Boolean) -> Unit,
    onDynamicColorChange: (Boolean) -> Unit,
    themeRevision: Int,
    wallpaperVariant: Int,
    onWallpaperVariantChange: (Int) -> Unit,
    wallpaperRevision: Int,
    onWallpaperChanged: () -> Unit,
) {
    var query by rememberSaveable { mutableStateOf("") }
    var searching by rememberSaveable { mutableStateOf(false) }
    CompositionLocalProvider(LocalAppQuery provides query) {
        SettingsPage(
            title = page.title,
            onBack = if (page == Page.Home) null else onBack,
            actions = {
                if (page in appSearchPages) {
                    IconButton(onClick = { searching = !searching; query = "" }) {
                        Icon(Icons.Filled.Search, contentDescription = "搜索")
                    }
                }
                if (page == Page.Home) {
                    AppearanceMenu(
                        uiPrefs, themeRevision, wallpaperRevision, wallpaperVariant,
                        onDarkFollowSystemChange, onDarkOverrideChange, onDynamicColorChange,
                        onWallpaperVariantChange, onWallpaperChanged,
                    )
                }
            },
        ) { bottomInset ->
            Column(Modifier.fillMaxSize()) {
                if (searching) AppQueryField(query) { query = it }
                Box(Modifier.weight(1f)) {
                    when (page) {
                        Page.Home -> ScrollPage(bottomInset) {
                            HomeScreen(
                                onWindow = { onOpenPage(Page.Window) },
                                onAbout = { onOpenPage(Page.About) },
                                onHarassment = { onOpenPage(Page.Harassment) },
                                onEdgeTouch = { onOpenPage(Page.EdgeTouch) },
                                onSuggestions = { onOpenPage(Page.Suggestions) },
                                onMotion = { onOpenPage(Page.Motion) },
                                onIcons = { onOpenPage(Page.IconLayers) },
                                onGameMode = { onOpenPage(Page.GameMode) },
                                onShade = { onOpenPage(Page.Shade) },
                                onSystemControls = { onOpenPage(Page.SystemControls) },
                                onBackground = { onOpenPage(Page.Background) },
                            )
                        }
                        Page.About -> ScrollPage(bottomInset) {
                            AboutScreen(
                                onLicenses = { onOpenPage(Page.Licenses) },
                                onTools = { onOpenPage(Page.Tools) },
                                onLogs = { onOpenPage(Page.Logs) },
                            )
                        }
                        Page.Licenses -> ScrollPage(bottomInset) { LicensesScreen() }
                        Page.Window -> ScrollPage(bottomInset) { dev.local.sunwindowdemo.features.floatingwindow.ui.WindowScreen(controller.preferences, onOpenPage, controller::toggleControl, controller.enablePrompt, controller.enableChecking, controller::dismissEnablePrompt, controller::confirmEnablePrompt) }
                        Page.Gestures -> ScrollPage(bottomInset) { dev.local.sunwindowdemo.features.floatingwindow.ui.GestureScreen(controller.preferences, controller::boolean, controller::number) }
                        Page.Behavior -> ScrollPage(bottomInset) { dev.local.sunwindowdemo.features.floatingwindow.ui.BehaviorScreen(controller.preferences, controller::boolean, controller::number) }
                        Page.Prevention -> ScrollPage(bottomInset) { dev.local.sunwindowdemo.features.floatingwindow.ui.PreventionScreen(controller.preferences, controller::boolean, { onOpenPage(Page.Blocked) }, { onOpenPage(Page.WindowExclusions) }) }
                        // The two app pickers hold their own lazy lists.
                        Page.Blocked -> dev.local.sunwindowdemo.features.floatingwindow.ui.AppPickerScreen(controller, bottomInset)
                        Page.WindowExclusions -> dev.local.sunwindowdemo.features.floatingwindow.ui.AppPickerScreen(controller, bottomInset, windowExclusions = true, showSystemApps = true)
                        Page.Diagnostics -> ScrollPage(bottomInset) { dev.local.sunwindowdemo.features.floatingwindow.ui.DiagnosticsScreen(controller) }
                        Page.IconLayers -> ScrollPage(bottomInset) { IconLayersScreen(onSelectApp) { onOpenPage(Page.IconDiagnostics) } }
                        Page.IconApp -> ScrollPage(bottomInset) { IconAppScreen(initialAppPackage) }
                        Page.IconDiagnostics -> ScrollPage(bottomInset) { IconDiagnosticsScreen() }
                        Page.Logs -> ScrollPage(bottomInset) { dev.local.sunwindowdemo.features.diagnostics.DiagnosticsScreen() }
                        Page.Tools -> ScrollPage(bottomInset) { ToolsScreen({ onOpenPage(Page.Diagnostics) }, { onOpenPage(Page.IconDiagnostics) }, { onOpenPage(Page.Logs) }) }
                        // ShadeScreen scrolls and pads itself, so it is not wrapped in ScrollPage.
                        Page.Shade -> ShadeScreen(bottomInset)
                        Page.SystemControls -> ShadeScreen(bottomInset, section = ShadeSection.Controls)
                        Page.Background -> ScrollPage(bottomInset) { BackgroundScreen(onSelectBackgroundApp) { onOpenPage(Page.BackgroundWakeLocks) } }
                        Page.BackgroundApp -> ScrollPage(bottomInset) { initialAppPackage?.let { BackgroundAppScreen(it, onSelectBackgroundAdvancedApp) } }
                        Page.BackgroundAdvanced -> ScrollPage(bottomInset) { initialAppPackage?.let { BackgroundAdvancedScreen(it) } }
                        Page.BackgroundWakeLocks -> ScrollPage(bottomInset) { BackgroundWakeLocksScreen() }
                        Page.EdgeTouch -> dev.local.sunwindowdemo.features.edgetouch.EdgeTouchScreen(bottomInset)
                        Page.Motion -> dev.local.sunwindowdemo.features.motion.MotionScreen(controller.apps, controller.catalogLoaded, bottomInset)
                        // The game and barrage screens scroll and pad themselves as well.
                        Page.GameMode -> dev.local.sunwindowdemo.features.gamemode.GameModeScreen(controller.apps, controller.catalogLoaded, bottomInset, { onOpenPage(Page.GameQuick) }, { onOpenPage(Page.Barrage) }, { onOpenPage(Page.GameCorner) }, { onOpenPage(Page.GameHandle) })
                        Page.GameQuick -> dev.local.sunwindowdemo.features.gamemode.GameQuickScreen(controller.apps, controller.catalogLoaded, bottomInset)
                        Page.GameCorner -> dev.local.sunwindowdemo.features.gamemode.GameCornerScreen(bottomInset)
                        Page.GameHandle -> dev.local.sunwindowdemo.features.gamemode.GameHandlePositionScreen(bottomInset)
                        Page.Barrage -> dev.local.sunwindowdemo.features.barrage.BarrageScreen(bottomInset) { onOpenPage(Page.BarrageHistory) }
                        Page.BarrageHistory -> dev.local.sunwindowdemo.features.barrage.BarrageHistoryScreen(bottomInset)
                        // These four screens scroll and pad themselves, like ShadeScreen.
                        Page.Dock -> DockSettingsScreen()
                        Page.Recents -> RecentsSettingsScreen()
                        Page.Drawer -> DrawerSettingsScreen()
                        Page.LockScreen -> LockScreenSettingsScreen()
                        Page.Harassment -> ScrollPage(bottomInset) { dev.local.sunwindowdemo.features.callblocking.HarassmentScreen({ onOpenPage(Page.Calls) }, { onOpenPage(Page.Sms) }) }
                        Page.Calls -> dev.local.sunwindowdemo.features.callblocking.CallBlockingScreen(false, bottomInset) { onOpenPage(Page.Records) }
                        Page.Records -> dev.local.sunwindowdemo.features.callblocking.CallBlockingScreen(true, bottomInset)
                        Page.Sms -> dev.local.sunwindowdemo.features.smsblocking.SmsBlockingScreen(false, bottomInset) { onOpenPage(Page.SmsRecords) }
                        Page.SmsRecords -> dev.local.sunwindowdemo.features.smsblocking.SmsBlockingScreen(true, bottomInset)
                        Page.Suggestions -> ScrollPage(bottomInset) { dev.local.sunwindowdemo.features.suggestions.SuggestionScreen(controller) { onOpenPage(Page.SuggestionApps) } }
                        Page.SuggestionApps -> ScrollPage(bottomInset) { dev.local.sunwindowdemo.features.suggestions.SuggestionAppsScreen() }
                        // One line per page whose screen compiles; a page without one shows only
                        // its title bar.
                        else -> Unit
                    }
                }
            }
        }
    }
}

/** The body of a page whose screen is a plain list of groups: scrolled, with the usual margins. */
@Composable
private fun ScrollPage(bottomInset: Dp, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp, bottom = 24.dp + bottomInset),
        content = content,
    )
}
