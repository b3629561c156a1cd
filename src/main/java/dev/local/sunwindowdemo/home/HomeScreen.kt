/*
 * Builds the home menu as a composable: a notice, a version label, one grouped list of feature
 * rows, then a separate About group. Each row forwards its tap to a caller-supplied callback. Most
 * callbacks default to empty lambdas, so those rows always render but do nothing unless the caller
 * wires them.
 */
package dev.local.sunwindowdemo.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.core.adaptation.AdaptationNotice
import dev.local.sunwindowdemo.core.ui.Glyph
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup

@Composable
fun HomeScreen(
    onWindow: () -> Unit,
    onAbout: () -> Unit,
    onHarassment: () -> Unit = {},
    onEdgeTouch: () -> Unit = {},
    onSuggestions: () -> Unit = {},
    onMotion: () -> Unit = {},
    onIcons: () -> Unit = {},
    onGameMode: () -> Unit = {},
    onShade: () -> Unit = {},
    onSystemControls: () -> Unit = {},
    onBackground: (() -> Unit)? = null,
) {
    // The notice gets the same onAbout callback as the About row below.
    AdaptationNotice(onAbout)
    Text(
        "版本 1.2fix",
        modifier = Modifier.padding(start = 16.dp, bottom = 20.dp),
        color = MaterialTheme.colorScheme.outline,
        style = MaterialTheme.typography.labelMedium,
    )

    SettingsGroup {
        FeatureRow("小窗", "window", onWindow)
        // This is the only optional row; it appears only when the caller passes a non-null
        // onBackground.
        if (onBackground != null) FeatureRow("后台管理", "apps", onBackground)
        FeatureRow("游戏模式", "game", onGameMode)
        FeatureRow("快捷建议", "spark", onSuggestions)
        // This row uses the same "apps" glyph as the background row, so both show an identical
        // icon.
        FeatureRow("图标适配", "apps", onIcons)
        FeatureRow("骚扰拦截", "phone", onHarassment)
        FeatureRow("加速度传感器控制", "shake", onMotion)
        FeatureRow("边缘防误触", "edge", onEdgeTouch)
        FeatureRow("桌面与显示", "desktopDisplay", onShade)
        FeatureRow("状态栏与控制中心", "systemControls", onSystemControls)
    }

    Spacer(Modifier.height(16.dp))
    // The 16.dp spacer above keeps About visually apart from the feature list.
    SettingsGroup { FeatureRow("关于", "info", onAbout) }
}

/**
 * The icon string is passed straight to Glyph as its key. Every row gets the same trailing
 * "chevron" glyph.
 */
@Composable
private fun FeatureRow(title: String, icon: String, onClick: () -> Unit) = SettingRow(
    title = title,
    onClick = onClick,
    leading = { Glyph(icon) },
    trailing = { Glyph("chevron") },
)
