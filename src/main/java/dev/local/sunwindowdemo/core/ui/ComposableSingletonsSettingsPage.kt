/*
 * Holds two shared composable lambdas: an empty row-scoped slot, and a back-arrow icon whose
 * content description is 返回.
 */
package dev.local.sunwindowdemo.core.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val emptyActions = @Composable { it: RowScope -> 

}
internal val backArrowIcon = @Composable {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
}
