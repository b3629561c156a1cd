/*
 * Builds the game mode settings screens in Compose. The main screen switches game mode on and off
 * and picks the apps it applies to. The quick-panel screen uses tabs to pick and order quick apps
 * and quick actions. Both screens read the settings as a Bundle from gameConfig, which re-reads
 * GameModeStore whenever its preferences change, so every GameModeStore setter shows up as a
 * recomposition rather than as local state. Selected items appear in SelectedGrid, where a tap
 * removes an entry and a long-press drag reorders it by a signed cell offset handed to the store.
 */
package dev.local.sunwindowdemo.features.gamemode

import android.content.SharedPreferences
import android.os.Bundle
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import dev.local.sunwindowdemo.LaunchableApp
import dev.local.sunwindowdemo.QuickActionCatalog
import dev.local.sunwindowdemo.R
import dev.local.sunwindowdemo.core.ui.AppListIcon
import dev.local.sunwindowdemo.core.ui.Glyph
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.SplitSwitchRow
import dev.local.sunwindowdemo.core.ui.ToggleRow
import dev.local.sunwindowdemo.features.barrage.BarrageStore
import kotlin.math.roundToInt

/**
 * Returns the game mode settings as a Bundle that stays current. The first read happens once per
 * composition; after that the listener replaces the value after any preference write, whatever key
 * changed, which recomposes every caller. The listener is registered on entry and removed on
 * dispose or when the context changes.
 */
@Composable
fun gameConfig(): Bundle {
    val context = LocalContext.current
    var config by remember { mutableStateOf(GameModeStore.read(context)) }
    DisposableEffect(context) {
        val prefs = GameModeStore.prefs(context)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> config = GameModeStore.read(context) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return config
}

@Composable
fun GameModeScreen(
    apps: List<LaunchableApp>,
    loaded: Boolean,
    bottomInset: androidx.compose.ui.unit.Dp = 0.dp,
    onQuick: () -> Unit = {},
    onBarrage: () -> Unit = {},
    onCorner: () -> Unit = {},
    onHandle: () -> Unit = {},
) {
    // Turns the stored side for one orientation into its row label; anything other than "right",
    // including a missing value, shows the left label.
    fun handleSide(config: Bundle, landscape: Boolean): String =
        if (GameModeStore.handleSide(config, landscape) == "right") "右侧" else "左侧"

    val context = LocalContext.current
    val config = gameConfig()
    // A missing list reads as empty, so no app counts as chosen until the first selection is
    // written.
    val chosen = config.getStringArrayList("apps").orEmpty().toSet()
    // Barrage settings live in a separate store, so this screen keeps its own copy and listener
    // for them, mirroring gameConfig.
    var barrageConfig by remember { mutableStateOf(BarrageStore.read(context)) }
    DisposableEffect(context) {
        val prefs = BarrageStore.prefs(context)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> barrageConfig = BarrageStore.read(context) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Each app row toggles membership in the game app set. Once 512 apps are chosen, rows for
    // unchosen apps are disabled, while chosen ones stay switchable so the count can drop again.
    AppListPicker(
        apps = availableApps(apps),
        title = "游戏适用应用",
        bottomInset = bottomInset,
        loaded = loaded,
        header = {
            SettingsGroup {
                ToggleRow("启用游戏模式", checked = config.getBoolean("enabled"), onCheckedChange = { GameModeStore.enabled(context, it) })
            }
            GroupTitle("游戏设置")
            SettingsGroup {
                // Summarises the handle side for portrait and landscape in one subtitle; tapping
                // hands off to onHandle.
                SettingRow("小白条位置", "竖屏 · ${handleSide(config, false)} / 横屏 · ${handleSide(config, true)}", onHandle)
                // Each split row writes its switch straight to its store and opens details through
                // its own callback; the barrage row reads barrageConfig, not config.
                SplitSwitchRow("快捷应用与功能", checked = config.getBoolean("panel"), onCheckedChange = { GameModeStore.panel(context, it) }, onClick = onQuick, leading = { Glyph("settings") })
                SplitSwitchRow("弹幕通知", checked = barrageConfig.getBoolean("enabled"), onCheckedChange = { BarrageStore.enabled(context, it) }, onClick = onBarrage, leading = { Glyph("chat") })
                SplitSwitchRow("角落防误触", checked = config.getBoolean("corner_rejection"), onCheckedChange = { GameModeStore.cornerRejection(context, it) }, onClick = onCorner, leading = { Glyph("spark") })
            }
        }
    ) { app -> AppChoice(app, chosen.contains(app.packageName), { GameModeStore.select(context, app.packageName, it) }, enabled = chosen.contains(app.packageName) || chosen.size < GameModeStore.APP_LIMIT) }
}

@Composable
fun GameQuickScreen(
    apps: List<LaunchableApp>,
    loaded: Boolean,
    bottomInset: androidx.compose.ui.unit.Dp = 0.dp,
    onAppTabChanged: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val config = gameConfig()
    // Tab 0 is apps and tab 1 is actions; the index survives configuration changes.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Reports whether the app tab is showing on first composition and again whenever the tab or
    // the callback changes.
    LaunchedEffect(tab, onAppTabChanged) { onAppTabChanged(tab == 0) }
    val selectedApps = config.getStringArrayList("quick_apps").orEmpty()
    val selected = config.getStringArrayList("quick").orEmpty()
    // Each catalog row is an indexed pair: id at 0, title at 1.
    val quickActions = QuickActionCatalog.described().toList()
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        TabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("应用") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("功能") })
        }
        if (tab == 0) {
            // Selected apps are filtered out of the pick list, so every row starts unchecked and
            // switching it on adds the app; adding stops at 512. The grid falls back to the
            // package name for label and icon when an id has no matching app.
            AppListPicker(
                apps = availableApps(apps).filterNot { selectedApps.contains(it.packageName) },
                title = "添加应用",
                bottomInset = bottomInset,
                loaded = loaded,
                modifier = Modifier.weight(1f),
                header = {
                    GroupTitle("已选应用")
                    SelectedGrid(selectedApps, { id -> apps.find { it.packageName == id }?.label ?: id }, { GameModeStore.quickApp(context, it, false) }, { id, direction -> GameModeStore.moveQuickApp(context, id, direction) }, { id -> AppListIcon(apps.find { it.packageName == id } ?: LaunchableApp(id, id)) })
                }
            ) { app -> AppChoice(app, false, { GameModeStore.quickApp(context, app.packageName, it) }, enabled = selectedApps.size < GameModeStore.APP_LIMIT) }
        } else {
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 32.dp + bottomInset), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                item { GroupTitle("已选功能") }
                // Titles are looked up by id, falling back to the id itself when the catalog has
                // no such row.
                item { SelectedGrid(selected, { id -> quickActions.find { it[0] == id }?.get(1) ?: id }, { GameModeStore.quick(context, it, false) }, { id, direction -> GameModeStore.moveQuick(context, id, direction) }, { id -> QuickIcon(id) }) }
                item { GroupTitle("可添加功能") }
                // Only unselected actions can be added; their ids double as lazy item keys, so
                // they must be unique.
                val available = quickActions.filterNot { selected.contains(it[0]) }
                items(available.size, key = { available[it][0] }) { index ->
                    val action = available[index]
                    SettingRow(action[1], null, { GameModeStore.quick(context, action[0], true) }, { QuickIcon(action[0]) }) { Glyph("add") }
                }
            }
        }
    }
}

// Hides the module's own package from the app lists.
private fun availableApps(apps: List<LaunchableApp>): List<LaunchableApp> =
    apps.filter { it.packageName != "dev.nativecomplements.module" }

/**
 * A row tap flips the current state through the same onSelect as the switch. When disabled, the
 * row gets no click handler and the switch is greyed out. The switch's accessibility description
 * is the app label, held in a modifier remembered per app.
 */
@Composable
private fun AppChoice(app: LaunchableApp, checked: Boolean, onSelect: (Boolean) -> Unit, enabled: Boolean = true) = SettingRow(app.label, app.packageName, if (enabled) { { onSelect(!checked) } } else null, { AppListIcon(app) }) {
    val description = app.label
    val decoratedSwitch = androidx.compose.runtime.remember(app) { Modifier.semantics { contentDescription = description } }
    Switch(checked = checked, onCheckedChange = onSelect, modifier = decoratedSwitch, enabled = enabled)
}

@Composable
private fun SelectedGrid(
    ids: List<String>,
    label: (String) -> String,
    onRemove: (String) -> Unit,
    onMove: (String, Int) -> Unit,
    icon: @Composable (String) -> Unit,
) {
    // An empty selection draws nothing, leaving only the group title above it.
    if (ids.isEmpty()) return
    val gridState = rememberLazyGridState()
    // dragged holds the id being moved and distance its offset accumulated since the long press;
    // both reset after every drop or cancel.
    var dragged by remember { mutableStateOf<String?>(null) }
    var distance by remember { mutableStateOf(Offset.Zero) }
    // The gesture coroutine lives as long as its pointerInput keys, so the latest onMove is read
    // through this state rather than captured once.
    val currentMove by rememberUpdatedState(onMove)
    // Height is the row count of a four-column grid times 96 dp, rounded up: 5 ids give 2 rows and
    // 192 dp. 13 ids would need 384 dp, but heightIn caps it at 288 dp and the rest scrolls.
    // Scrolling is off during a drag so the gesture moves the item, not the grid.
    LazyVerticalGrid(GridCells.Fixed(4), Modifier.fillMaxWidth().heightIn(max = (96 * 3).dp).height((((ids.size + 3) / 4) * 96).dp), state = gridState, userScrollEnabled = dragged == null) {
        items(ids, key = { it }) { id ->
            val isDragged = dragged == id
            // A tap anywhere in the cell removes the entry, while a long press starts a drag
            // instead.
            Column(
                Modifier
                    .zIndex(if (isDragged) 1f else 0f)
                    .graphicsLayer {
                        // Only the dragged cell follows the finger, drawn above its neighbours by
                        // the zIndex.
                        if (isDragged) {
                            translationX = distance.x
                            translationY = distance.y
                        }
                    }
                    .pointerInput(id, ids) {
                        // Keying on ids restarts the detector when the list changes, so indexOf in
                        // onDragEnd sees the current order. Example: from index 1, a drag of 1.6
                        // cell widths right and 1.2 heights down rounds to 2 columns and 1 row. So
                        // to = 1 + 2 + 4 = 7, clamped to the last index, and onMove gets the
                        // signed offset to - from.
                        detectDragGesturesAfterLongPress(
                            onDragStart = { dragged = id },
                            onDragEnd = {
                                val from = ids.indexOf(id)
                                // Turn the drop offset into a number of grid cells to move by
                                val columns = (distance.x / size.width.coerceAtLeast(1)).roundToInt()
                                val rows = (distance.y / size.height.coerceAtLeast(1)).roundToInt()
                                val to = (from + columns + rows * 4).coerceIn(0, ids.lastIndex)
                                if (from >= 0 && to != from) currentMove(id, to - from)
                                dragged = null
                                distance = Offset.Zero
                            },
                            onDragCancel = {
                                dragged = null
                                distance = Offset.Zero
                            },
                            onDrag = { change, amount ->
                                change.consume()
                                distance += amount
                            },
                        )
                    }
                    .clickable { onRemove(id) }
                    .padding(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                icon(id)
                Text(label(id), maxLines = 1)
            }
        }
    }
}

@Composable
private fun QuickIcon(id: String) {
    // Known action ids map to drawables, tinted with the surface text colour and given no
    // description. Any other id returns early with the generic apps glyph, so Icon is never called
    // for it.
    Icon(
        painterResource(
            when (id) {
                "autobrightness" -> R.drawable.ic_game_brightness_6
                "mute" -> R.drawable.ic_game_volume_off
                "rotation" -> R.drawable.ic_game_screen_rotation
                "dnd" -> R.drawable.ic_game_do_not_disturb_on
                "wifi" -> R.drawable.ic_game_wifi
                "screenshot" -> R.drawable.ic_game_screenshot
                "record" -> R.drawable.ic_game_screen_record
                "airplane" -> R.drawable.ic_qs_airplane
                "batterysaver" -> R.drawable.ic_qs_battery_saver
                "flashlight" -> R.drawable.ic_qs_flashlight
                "darkmode" -> R.drawable.ic_qs_dark_mode
                "current" -> R.drawable.ic_quick_current
                else -> return Glyph("apps")
            }
        ),
        null,
        Modifier.size(42.dp),
        MaterialTheme.colorScheme.onSurface
    )
}
