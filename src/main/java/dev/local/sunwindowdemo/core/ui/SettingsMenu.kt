/*
 * Shows a dropdown popup whose entire content sits inside one Material 3 menu group with the
 * standard group shapes and container color. The caller controls whether it is open and how it is
 * dismissed through expanded and onDismissRequest.
 */
package dev.local.sunwindowdemo.core.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuGroup
import androidx.compose.material3.DropdownMenuPopup
import androidx.compose.material3.MenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun SettingsMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    DropdownMenuPopup(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
    ) {
        // Single scrollable group holding the menu content.
        val shapes = MenuDefaults.groupShapes()
        val containerColor = MenuDefaults.groupStandardContainerColor
        val scroll = rememberScrollState()
        // The group scrolls vertically so long content stays reachable when the popup is shorter
        // than its items. Because the scroll state is remembered, the scroll position survives
        // recomposition.
        DropdownMenuGroup(
            shapes = shapes,
            modifier = Modifier.verticalScroll(scroll),
            containerColor = containerColor,
            content = content,
        )
    }
}
