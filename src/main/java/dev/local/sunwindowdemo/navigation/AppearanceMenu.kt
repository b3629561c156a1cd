/*
 * The appearance menu in Home's top bar: dark mode following the system or set by hand, dynamic
 * colour, the wallpaper mode (none, wallpaper, blurred wallpaper) and a custom wallpaper image.
 * Each choice goes to the callback that stores it and recolours the UI; the checks are read back
 * from UiPreferences whenever a revision says they changed. A picked image is read whole, then written to
 * the app's custom wallpaper file before the flag is set, so an unreadable document changes nothing.
 */
package dev.local.sunwindowdemo.navigation

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckableDropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SelectableDropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import dev.local.sunwindowdemo.core.ui.SettingsMenu
import dev.local.sunwindowdemo.core.ui.UiPreferences
import java.io.File

private val wallpaperModes = listOf("不显示壁纸", "壁纸背景", "模糊壁纸背景")

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
internal fun AppearanceMenu(
    uiPrefs: UiPreferences,
    themeRevision: Int,
    wallpaperRevision: Int,
    wallpaperVariant: Int,
    onDarkFollowSystemChange: (Boolean) -> Unit,
    onDarkOverrideChange: (Boolean) -> Unit,
    onDynamicColorChange: (Boolean) -> Unit,
    onWallpaperVariantChange: (Int) -> Unit,
    onWallpaperChanged: () -> Unit,
) {
    val context = LocalContext.current
    var expanded by remember { mutableStateOf(false) }
    val darkFollow = remember(themeRevision) { uiPrefs.darkFollowSystem }
    val darkOverride = remember(themeRevision) { uiPrefs.darkOverride }
    val dynamic = remember(themeRevision) { uiPrefs.dynamicColor }
    val custom = remember(wallpaperRevision) { uiPrefs.hasCustomWallpaper }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        val copied = runCatching {
            val image = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            File(context.filesDir, UiPreferences.CUSTOM_WALLPAPER_FILE).writeBytes(image)
        }
        if (copied.isSuccess) {
            uiPrefs.hasCustomWallpaper = true
            onWallpaperChanged()
        }
    }

    @Composable
    fun Check(label: String, checked: Boolean, enabled: Boolean = true, change: (Boolean) -> Unit) =
        CheckableDropdownMenuItem(
            checked = checked,
            onCheckedChange = change,
            text = { Text(label) },
            shapes = MenuDefaults.itemShapes(),
            leadingIcon = { Checkbox(checked = checked, onCheckedChange = null, enabled = enabled) },
            enabled = enabled,
            colors = MenuDefaults.selectableItemColors(),
        )

    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Outlined.Settings, contentDescription = "外观")
        }
        SettingsMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            Check("跟随系统深色模式", darkFollow) { onDarkFollowSystemChange(it) }
            Check("深色模式", darkOverride, enabled = !darkFollow) { onDarkOverrideChange(it) }
            Check("动态取色", dynamic) { onDynamicColorChange(it) }
            HorizontalDivider()
            wallpaperModes.forEachIndexed { mode, label ->
                SelectableDropdownMenuItem(
                    selected = wallpaperVariant == mode,
                    onClick = { onWallpaperVariantChange(mode) },
                    text = { Text(label) },
                    shapes = MenuDefaults.itemShapes(),
                    leadingIcon = { RadioButton(selected = wallpaperVariant == mode, onClick = null) },
                    colors = MenuDefaults.selectableItemColors(),
                )
            }
            HorizontalDivider()
            Check("自定义壁纸图片", custom) { use ->
                if (use) {
                    pick.launch(arrayOf("image/*"))
                } else {
                    uiPrefs.hasCustomWallpaper = false
                    onWallpaperChanged()
                }
            }
        }
    }
}
