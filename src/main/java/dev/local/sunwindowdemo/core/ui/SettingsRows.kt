/*
 * The rows the settings screens are built from. A SettingsGroup is one rounded card holding rows;
 * GroupTitle labels the card below it and Hint is a line of muted help text. Rows show a title with
 * an optional subtitle. A ToggleRow switches when any part of it is tapped; a SplitSwitchRow opens
 * details from its text part and switches from its switch only. Sliders move freely while dragged
 * and report one value when released: a value outside allowedRange is pulled back into it and
 * invalidValueHint runs instead, and a slider whose allowedRange holds a single value is disabled.
 */
package dev.local.sunwindowdemo.core.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

private val transparentItem @Composable get() = ListItemDefaults.colors(containerColor = Color.Transparent)

@Composable
fun SettingsGroup(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(Modifier.padding(vertical = 4.dp), content = content)
    }
}

@Composable
fun GroupTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, top = 20.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}

@Composable
fun Hint(text: String) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
fun SettingRow(
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    ListItem(
        headlineContent = { Text(title) },
        modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier,
        supportingContent = subtitle?.let { { Text(it) } },
        leadingContent = leading,
        trailingContent = trailing,
        colors = transparentItem,
    )
}

@Composable
fun ToggleRow(
    title: String,
    subtitle: String? = null,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) = SwitchItem(title, subtitle, checked, enabled, onCheckedChange, null)

@Composable
fun IconToggleRow(
    title: String,
    subtitle: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    icon: @Composable () -> Unit,
) = SwitchItem(title, subtitle, checked, true, onCheckedChange, icon)

@Composable
private fun SwitchItem(
    title: String,
    subtitle: String?,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    leading: (@Composable () -> Unit)?,
) {
    ListItem(
        headlineContent = { Text(title) },
        modifier = Modifier.toggleable(
            value = checked,
            enabled = enabled,
            role = Role.Switch,
            onValueChange = onCheckedChange,
        ),
        supportingContent = subtitle?.let { { Text(it) } },
        leadingContent = leading,
        trailingContent = { Switch(checked = checked, onCheckedChange = null, enabled = enabled) },
        colors = if (enabled) transparentItem else ListItemDefaults.colors(
            containerColor = Color.Transparent,
            headlineColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
            supportingColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
        ),
    )
}

@Composable
fun SplitSwitchRow(
    title: String,
    subtitle: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onClick: () -> Unit,
    leading: (@Composable () -> Unit)? = null,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ListItem(
            headlineContent = { Text(title) },
            modifier = Modifier.weight(1f).clickable(onClick = onClick),
            supportingContent = subtitle?.let { { Text(it) } },
            leadingContent = leading,
            colors = transparentItem,
        )
        VerticalDivider(Modifier.height(32.dp))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}

@Composable
fun SliderRow(
    title: String,
    value: Int,
    range: IntRange,
    subtitle: String? = null,
    suffix: String = "",
    steps: Int = 0,
    valueText: ((Int) -> String)? = null,
    allowedRange: IntRange = range,
    invalidValueHint: (() -> Unit)? = null,
    onValueChange: (Int) -> Unit,
) = SliderItem(title, subtitle, value, range, suffix, steps, valueText, allowedRange, invalidValueHint, onValueChange, null)

@Composable
fun IconSliderRow(
    title: String,
    subtitle: String?,
    value: Int,
    range: IntRange,
    suffix: String,
    onChange: (Int) -> Unit,
    icon: @Composable () -> Unit,
) = SliderItem(title, subtitle, value, range, suffix, 0, null, range, null, onChange, icon)

@Composable
private fun SliderItem(
    title: String,
    subtitle: String?,
    value: Int,
    range: IntRange,
    suffix: String,
    steps: Int,
    valueText: ((Int) -> String)?,
    allowedRange: IntRange,
    invalidValueHint: (() -> Unit)?,
    onValueChange: (Int) -> Unit,
    leading: (@Composable () -> Unit)?,
) {
    var position by remember(value) { mutableIntStateOf(value) }
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        leading?.invoke()
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                Text(
                    valueText?.invoke(position) ?: "$position$suffix",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Slider(
                value = position.toFloat(),
                onValueChange = { position = it.roundToInt() },
                valueRange = range.first.toFloat()..range.last.toFloat(),
                steps = steps,
                enabled = allowedRange.first < allowedRange.last,
                onValueChangeFinished = {
                    if (position !in allowedRange) {
                        position = position.coerceIn(allowedRange)
                        invalidValueHint?.invoke()
                    }
                    if (position != value) onValueChange(position)
                },
            )
        }
    }
}
