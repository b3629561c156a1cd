/*
 * Hosts the Compose UI, wrapping ModuleApp in ComplementsTheme and driving both from theme state
 * mirrored out of UiPreferences. Each theme callback from ModuleApp first writes the preference,
 * then updates the matching state field and bumps a revision counter, so the UI recomposes with
 * the new value. onResume re-reads the stored preferences and resumes the WindowController, which
 * is created in onCreate and closed in onDestroy. Page and app selections open SettingsActivity
 * with the page name and, when given, a package name as extras.
 */
package dev.local.sunwindowdemo

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import dev.local.sunwindowdemo.core.RootCommand
import dev.local.sunwindowdemo.core.ui.ComplementsTheme
import dev.local.sunwindowdemo.core.ui.UiPreferences
import dev.local.sunwindowdemo.features.diagnostics.Diagnostics
import dev.local.sunwindowdemo.navigation.ModuleApp
import dev.local.sunwindowdemo.navigation.Page
import kotlinx.coroutines.launch

/**
 * Subclasses can override the two open properties to choose the start page and a preselected
 * package, and they never trigger the startup root request.
 */
open class MainActivity : ComponentActivity() {
    protected open val initialPage: Page get() = Page.Home
    protected open val initialAppPackage: String? get() = null
    /**
     * Created in onCreate, so onResume and onDestroy check isInitialized before touching it.
     */
    private lateinit var controller: WindowController
    private lateinit var uiPrefs: UiPreferences

    // 主题偏好状态
    private var darkFollow by mutableStateOf(true)
    /**
     * Read only when darkFollow is false.
     */
    private var darkOverride by mutableStateOf(false)
    private var dynamicColor by mutableStateOf(true)
    private var wallpaperMode by mutableIntStateOf(0)
    // 递增时触发主题按壁纸重新着色
    private var wallpaperRevision by mutableIntStateOf(0)
    // 主题偏好变更时递增，传给 ModuleApp
    private var themeRevision by mutableStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Diagnostics.initialize(this, "app")
        // The controller and preferences must exist and be synced before setContent, so that the
        // first composition sees the stored values.
        controller = WindowController(this)
        uiPrefs = UiPreferences(this)
        syncThemePrefs()

        setContent {
            val systemDark = isSystemInDarkTheme()
            // For example, if darkFollow is false and darkOverride is true, the theme is dark even
            // when the system is light.
            val isDark = if (darkFollow) systemDark else darkOverride
            ComplementsTheme(
                dark = isDark,
                dynamic = dynamicColor,
                wallpaperMode = wallpaperMode,
                wallpaperRevision = wallpaperRevision,
            ) {
                ModuleApp(
                    controller = controller,
                    page = initialPage,
                    onOpenPage = ::openPage,
                    onBack = ::finish,
                    initialAppPackage = initialAppPackage,
                    onSelectApp = { pkg -> openAppSettings(Page.IconApp, pkg) },
                    onSelectBackgroundApp = { pkg -> openAppSettings(Page.BackgroundApp, pkg) },
                    onSelectBackgroundAdvancedApp = { pkg -> openAppSettings(Page.BackgroundAdvanced, pkg) },
                    uiPrefs = uiPrefs,
                    onDarkFollowSystemChange = ::onDarkFollowChange,
                    onDarkOverrideChange = ::onDarkOverrideChange,
                    onDynamicColorChange = ::onDynamicChange,
                    themeRevision = themeRevision,
                    wallpaperVariant = wallpaperMode,
                    onWallpaperVariantChange = ::onWallpaperModeChange,
                    wallpaperRevision = wallpaperRevision,
                    onWallpaperChanged = ::onWallpaperChanged,
                )
            }
        }
        // A "recover" action at creation restores controller state, and onNewIntent handles the
        // same action for an instance that is already running.
        if (intent.action == "recover") controller.restore()
        requestStartupRoot()
    }

    // 仅 MainActivity 本身（非子类）在启动时请求 root
    private fun requestStartupRoot() {
        // An exact class comparison, so any subclass instance returns here.
        if (javaClass != MainActivity::class.java) return
        lifecycleScope.launch { RootCommand.requestStartupRoot(applicationContext) }
    }

    private fun syncThemePrefs() {
        darkFollow = uiPrefs.darkFollowSystem
        darkOverride = uiPrefs.darkOverride
        dynamicColor = uiPrefs.dynamicColor
        wallpaperMode = uiPrefs.wallpaperMode
    }

    private fun onDarkFollowChange(follow: Boolean) {
        uiPrefs.darkFollowSystem = follow
        darkFollow = follow
        // The preference is saved before the state changes, so a later syncThemePrefs reads back
        // the same value.
        themeRevision++
    }

    private fun onDarkOverrideChange(dark: Boolean) {
        uiPrefs.darkOverride = dark
        darkOverride = dark
        themeRevision++
    }

    private fun onWallpaperModeChange(mode: Int) {
        uiPrefs.wallpaperMode = mode
        wallpaperMode = mode
        themeRevision++
    }

    // 壁纸变更时递增版本，使主题重新着色
    private fun onWallpaperChanged() { wallpaperRevision++ }

    private fun onDynamicChange(dynamic: Boolean) {
        uiPrefs.dynamicColor = dynamic
        dynamicColor = dynamic
        themeRevision++
    }

    override fun onResume() {
        super.onResume()
        if (::controller.isInitialized) controller.resume()
        // Re-reading here picks up preference changes written elsewhere while this activity was
        // not in the foreground.
        if (::uiPrefs.isInitialized) syncThemePrefs()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.action == "recover") controller.restore()
        // Root is requested again only when the intent is a launcher start, not for "recover" or
        // other actions.
        if (intent.action == Intent.ACTION_MAIN && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            requestStartupRoot()
        }
    }

    override fun onDestroy() {
        // Closed before super.onDestroy, and skipped if onCreate never assigned it.
        if (::controller.isInitialized) controller.close()
        super.onDestroy()
    }

    private fun openPage(page: Page) {
        // The page is sent as its enum name, so the receiver has to map the string back to a Page.
        startActivity(Intent(this, SettingsActivity::class.java).putExtra(PAGE_EXTRA, page.name))
    }

    private fun openAppSettings(page: Page, pkg: String) {
        startActivity(Intent(this, SettingsActivity::class.java)
            .putExtra(PAGE_EXTRA, page.name)
            .putExtra(APP_EXTRA, pkg))
    }

    companion object {
        const val APP_EXTRA = "iconAppPackage"
        const val PAGE_EXTRA = "settingsPage"
    }
}
