/*
 * Renders a static licenses and attributions page from two fixed lists of notices. LicensesScreen
 * shows a heading row, then calls NoticeGroup for the reference list and then for the library
 * list. NoticeGroup turns each notice into a titled row whose click opens the notice's link
 * through the composition's URI handler. The lists are immutable top-level values, so every
 * composition draws the same rows.
 */
package dev.local.sunwindowdemo.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup

/**
 * One attribution entry; url is nullable, and a null url yields a row whose onClick is null.
 */
private data class Notice(
    val name: String,
    val owner: String,
    val license: String,
    val usage: String,
    val url: String?,
)

/**
 * Projects drawn on for constants, behaviour or file formats; shown before the dependency list.
 */
private val references = listOf(
    Notice(
        name = "SunOS android_sun-sdk",
        owner = "The Nameless-AOSP Project",
        license = "Apache-2.0",
        usage = "小窗缩放常数、9:16 画布、手势阈值、操作条尺寸、转场时长与曲线，以及迷你窗菜单图标资源",
        url = "https://github.com/SunOS-Project/android_sun-sdk",
    ),
    Notice(
        name = "SunOS android_frameworks_base",
        owner = "The Nameless-AOSP Project",
        license = "Apache-2.0",
        usage = "长侧滑默认阈值、迷你窗生命周期判断、弹出窗口系统栏排除等行为参考",
        url = "https://github.com/SunOS-Project/android_frameworks_base_old",
    ),
    Notice(
        name = "Opticon",
        owner = "IconAuthor",
        license = "MIT",
        usage = "图标自适应视口缩放与非方形图标等比绘制思路参考，未复制源码与素材",
        url = "https://git.example/icon-author/Opticon",
    ),
    Notice(
        name = "完美图标计划",
        owner = "社区图标项目",
        license = "素材权属归原作者",
        usage = "仅兼容其 icons/<包名>/0.png、1.png 目录格式；模块不内置、不下载任何素材",
        url = null,
    ),
)

/**
 * Libraries the module depends on, shown as the second group.
 */
private val libraries = listOf(
    Notice(
        name = "libxposed API",
        owner = "libxposed",
        license = "Apache-2.0",
        usage = "LSPosed 模块接口，仅编译期依赖",
        url = "https://github.com/libxposed/api",
    ),
    Notice(
        name = "Jetpack Compose",
        owner = "The Android Open Source Project",
        license = "Apache-2.0",
        usage = "界面框架（UI、Foundation、Material 3）",
        url = "https://developer.android.com/jetpack/compose",
    ),
    Notice(
        name = "AndroidX Activity / Lifecycle",
        owner = "The Android Open Source Project",
        license = "Apache-2.0",
        usage = "Activity 与生命周期集成",
        url = "https://developer.android.com/jetpack/androidx",
    ),
    Notice(
        name = "Material Icons / Symbols",
        owner = "Google",
        license = "Apache-2.0",
        usage = "界面图标与模块应用图标",
        url = "https://fonts.google.com/icons",
    ),
)

@Composable
private fun NoticeGroup(title: String, items: List<Notice>) {
    // Read once per composition so every row's click lambda captures the same handler.
    val uriHandler = LocalUriHandler.current
    GroupTitle(title)
    SettingsGroup {
        items.forEach { notice ->
            SettingRow(
                title = notice.name,
                onClick = notice.url?.let { url ->
                    // Failures to open the link are ignored.
                    remember(uriHandler, url) { { runCatching { uriHandler.openUri(url) } } }
                },
            )
        }
    }
}

@Composable
fun LicensesScreen() {
    SettingsGroup {
        SettingRow(title = "开源许可")
    }
    NoticeGroup("参考项目", references)
    NoticeGroup("依赖库", libraries)
}
