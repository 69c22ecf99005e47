/*
 * Back button with an arrow that mirrors in right-to-left layouts. It calls onBack on tap and
 * gives "Back" as its spoken label.
 */
package com.obtalor.warboardnative

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun SettingsBackIcon(onBack: () -> Unit) {
    IconButton(
        onClick = onBack,
        content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") },
    )
}
