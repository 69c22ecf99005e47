package com.obtalor.warboardnative

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * One labelled sub-tab; it is selected while [selected] equals its [index].
 */
@Composable
fun SubTab(index: Int, label: String, selected: Int, onClick: () -> Unit) {
    Tab(selected = selected == index, onClick = onClick, text = { Text(label) })
}
