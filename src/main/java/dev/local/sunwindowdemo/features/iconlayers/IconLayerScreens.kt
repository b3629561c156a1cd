/*
 * The icon-layer pages, each a plain list of groups over IconLayerStore and IconPolicy. IconLayers
 * holds the two switches, the icon pack import (importIconPack), batch color choices and the
 * launchable apps, each opening IconApp; IconApp one app's color, monochrome and notification
 * modes, the images picked for its layers and a preview of the result; IconDiagnostics the lab
 * icon's mode with its preview and the status the launcher last reported. The pages re-read the
 * store whenever its preferences change.
 */
package dev.local.sunwindowdemo.features.iconlayers

import android.content.Context
import android.content.SharedPreferences
import android.os.Process
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.LaunchableApp
import dev.local.sunwindowdemo.core.ui.AppListIcon
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.Hint
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.ToggleRow
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun IconLayersScreen(onApp: (String) -> Unit, onDiagnostics: () -> Unit) {
    val context = LocalContext.current
    val config = storeState { IconLayerStore.read(context) }
    val apps by produceState(emptyList<LaunchableApp>(), context) { value = launchableApps(context) }
    val policies = remember(config) { IconPolicy.parse(config.getString("policies", "{}")) }
    val originals = config.getStringArrayList("originals").orEmpty()
    val scope = rememberCoroutineScope()
    var progress by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // The sources of an opened archive holding several, and the choice the import waits for.
    var choice by remember { mutableStateOf<Pair<List<IconArchive.Source>, CompletableDeferred<IconArchive.Source>>?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            error = ""
            try {
                importIconPack(context, uri, { message, done, total ->
                    progress = if (total > 0) "$message $done/$total" else message
                }) { sources ->
                    progress = ""
                    CompletableDeferred<IconArchive.Source>().also { choice = sources to it }.await()
                }
            } catch (failure: IOException) {
                error = failure.message.orEmpty()
            } finally {
                progress = ""
                choice = null
            }
        }
    }
    SettingsGroup {
        ToggleRow("启用图标适配", "桌面按每个应用的设置替换图标图层", config.getBoolean("enabled")) {
            IconLayerStore.enabled(context, it)
        }
        ToggleRow("通知图标", "解析应用的通知图标图层", config.getBoolean("notifications")) {
            IconLayerStore.notifications(context, it)
        }
        val library = config.getString("title").orEmpty().ifEmpty { null }?.let { "$it · ${config.getInt("count")} 个图标" }
        SettingRow("导入图标包", library, onClick = if (progress.isNotEmpty() || choice != null) null else {
            { picker.launch(arrayOf("application/zip")) }
        })
        SettingRow("图标实验与诊断", "测试图标与桌面连接状态", onClick = onDiagnostics)
    }
    if (progress.isNotEmpty()) Hint(progress)
    if (error.isNotEmpty()) Hint(error)
    choice?.let { (sources, chosen) ->
        GroupTitle("选择图标来源")
        SettingsGroup {
            for (source in sources) {
                SettingRow(source.title, "${source.completeCount()} 个图标", onClick = { chosen.complete(source) })
            }
        }
    }
    if (apps.isNotEmpty()) {
        GroupTitle("批量设置")
        SettingsGroup {
            for (color in listOf(IconPolicy.FOLLOW, IconPolicy.ALGORITHM, IconPolicy.ORIGINAL)) {
                SettingRow("全部应用：${colorLabel(color)}", onClick = {
                    runCatching {
                        IconPolicy.batch(context, apps.map { it.packageName }.toSet(), color, -1, -1)
                    }
                })
            }
        }
    }
    GroupTitle("应用")
    SettingsGroup {
        for (app in apps) {
            val color = if (app.packageName in originals) IconPolicy.ORIGINAL
                else policies[app.packageName]?.color ?: IconPolicy.FOLLOW
            SettingRow(app.label, colorLabel(color), onClick = { onApp(app.packageName) },
                leading = { AppListIcon(app) })
        }
    }
}

@Composable
fun IconAppScreen(pkg: String?) {
    if (pkg == null) {
        Hint("未选择应用")
        return
    }
    val context = LocalContext.current
    val app = remember(pkg) {
        val pm = context.packageManager
        LaunchableApp(pkg, runCatching { pm.getApplicationInfo(pkg, 0).loadLabel(pm).toString() }.getOrDefault(pkg))
    }
    val generation = storeState { IconLayerStore.read(context) }.getString("generation", "")
    // The policy as stored; every change below saves it and bumps revision, which redraws.
    val saved = remember(pkg) { IconPolicy.read(context, pkg) }
    val revision = remember { mutableIntStateOf(0) }
    val field = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf("") }
    val importing = remember { mutableStateOf(false) }
    val matched = remember { mutableStateOf(false) }
    val entry = remember { mutableStateOf<IconAssets.Entry?>(null) }
    val scope = rememberCoroutineScope()
    val activeColor = MaterialTheme.colorScheme.primary.toArgb()
    val previews by produceState(listOf<ImageBitmap?>(null, null, null), pkg, revision.intValue, generation) {
        value = withContext(Dispatchers.IO) {
            matched.value = isAppInGeneration(context, generation, app)
            entry.value = resolveEntry(context, app, saved, generation, matched)
            runCatching { previewIcons(context, app, entry, activeColor) }.getOrDefault(value)
        }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { applyPickedImage(context, app, saved, uri, field, revision, error, importing) }
    }
    fun pick(layer: Int) {
        field.intValue = layer
        picker.launch("image/*")
    }
    fun save(change: IconPolicy.() -> Unit) {
        runCatching {
            saved.change()
            IconPolicy.save(context, pkg, saved)
        }.onFailure { error.value = it.message ?: "保存失败" }
        revision.intValue++
    }
    Row(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        for (preview in previews) {
            Box(Modifier.size(64.dp)) {
                if (preview != null) Image(preview, contentDescription = null, modifier = Modifier.size(64.dp))
            }
        }
    }
    Hint("${app.label}：图标 · 单色图标 · 通知图标" + if (matched.value) "（图标包已收录）" else "")
    if (importing.value) Hint("正在导入图片…")
    if (error.value.isNotEmpty()) Hint(error.value)
    GroupTitle("彩色图标")
    SettingsGroup {
        for (color in IconPolicy.FOLLOW..IconPolicy.ORIGINAL) {
            SettingRow(colorLabel(color), onClick = {
                if (color == IconPolicy.ORIGINAL) {
                    // Kept apart from the policy, so the other choices survive a return.
                    IconLayerStore.original(context, pkg, true)
                    saved.color = IconPolicy.ORIGINAL
                    revision.intValue++
                } else save { this.color = color }
            }, leading = { RadioButton(selected = saved.color == color, onClick = null) })
        }
        SettingRow("背景图片", if (saved.background.isEmpty()) "未设置" else "已设置", onClick = { pick(0) })
        SettingRow("前景图片", if (saved.foreground.isEmpty()) "未设置" else "已设置", onClick = { pick(1) })
    }
    GroupTitle("单色图标")
    SettingsGroup {
        for (mode in IconPolicy.AUTO..IconPolicy.UNCHANGED) {
            SettingRow(maskLabel(mode), onClick = {
                if (mode == IconPolicy.UPLOAD) pick(2) else save { monochrome = mode }
            }, leading = { RadioButton(selected = saved.monochrome == mode, onClick = null) })
        }
    }
    GroupTitle("通知图标")
    SettingsGroup {
        for (mode in IconPolicy.AUTO..IconPolicy.UNCHANGED) {
            SettingRow(maskLabel(mode), onClick = {
                if (mode == IconPolicy.UPLOAD) pick(3) else save { notification = mode }
            }, leading = { RadioButton(selected = saved.notification == mode, onClick = null) })
        }
    }
}

@Composable
fun IconDiagnosticsScreen() {
    val context = LocalContext.current
    val config = storeState { IconLayerStore.read(context) }
    val mode = config.getInt("mode")
    GroupTitle("图标实验")
    SettingsGroup {
        for ((value, label) in listOf(0 to "关闭", 1 to "测试图标", 2 to "测试图标（换色并移动前景）")) {
            SettingRow(label, onClick = { IconLayerStore.save(context, value) },
                leading = { RadioButton(selected = mode == value, onClick = null) })
        }
    }
    if (mode != 0) {
        val preview = remember(mode) {
            IconImages.render(LayeredTestIcon(context.resources, mode), 192).asImageBitmap()
        }
        Image(preview, contentDescription = "测试图标", modifier = Modifier.padding(16.dp).size(64.dp))
    }
    Hint("测试图标替换 ${IconLayerStore.TARGET} 在桌面上的图标")
    GroupTitle("桌面状态")
    SettingsGroup {
        SettingRow("状态", config.getString("status"))
        if (config.getString("error").orEmpty().isNotEmpty()) SettingRow("错误", config.getString("error"))
        SettingRow("模块版本", config.getString("version").orEmpty().ifEmpty { "未知" })
        SettingRow("已替换图标", "${config.getInt("replacements")} 次，已加载 ${config.getInt("loaded")} 个，失败 ${config.getInt("loadFailures")} 个")
        SettingRow("分层启动动画", "${config.getInt("animations")} 次")
        val seen = config.getLong("seen")
        if (seen != 0L) SettingRow("上次报告", "${(SystemClock.elapsedRealtime() - seen) / 1000} 秒前")
        SettingRow("桌面主题图标", if (config.getBoolean("systemThemed")) "已开启" else "未开启")
        SettingRow("刷新全部图标", "让桌面重新加载所有应用的图标", onClick = { IconLayerStore.refreshAll(context) })
    }
}

private fun colorLabel(color: Int) = when (color) {
    IconPolicy.FOLLOW -> "跟随图标包"
    IconPolicy.MANUAL -> "自定义图片"
    IconPolicy.ALGORITHM -> "算法分层"
    else -> "原始图标"
}

private fun maskLabel(mode: Int) = when (mode) {
    IconPolicy.AUTO -> "跟随彩色图标"
    IconPolicy.UPLOAD -> "上传图片"
    else -> "保持原样"
}

/** Reads the store now and again after every change to its preferences. */
@Composable
private fun <T> storeState(read: () -> T): T {
    val context = LocalContext.current
    var value by remember { mutableStateOf(read()) }
    DisposableEffect(context) {
        val prefs = IconLayerStore.prefs(context)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> value = read() }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return value
}

/** The apps with a launcher activity in this user, as the provider's targets, sorted by label. */
private suspend fun launchableApps(context: Context) = withContext(Dispatchers.IO) {
    context.getSystemService(android.content.pm.LauncherApps::class.java)
        .getActivityList(null, Process.myUserHandle())
        .distinctBy { it.componentName.packageName }
        .map { LaunchableApp(it.componentName.packageName, it.label.toString()) }
        .sortedBy { it.label }
}
