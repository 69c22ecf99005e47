package com.obtalor.warboardnative

import androidx.compose.ui.graphics.Color

/** Icon, text and colour of a status line. */
internal data class StatusInfo(val icon: String, val text: String, val color: Color)
