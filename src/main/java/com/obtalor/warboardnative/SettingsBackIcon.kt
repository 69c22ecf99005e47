package com.obtalor.warboardnative

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Back button whose icon content comes from a shared composable lambda.
 */
@Composable
private fun SettingsBackIcon(onBack: () -> Unit) {
    IconButton(
        onClick = onBack,
        content = ComposableSingletonsSettingsScreenKt.lambda2,
    )
}
