package com.obtalor.warboardnative

import androidx.compose.runtime.mutableIntStateOf

/**
 * Each call returns a fresh int state starting at zero, never shared.
 */
private object SubTabStateFactory : () -> androidx.compose.runtime.MutableIntState {
	override fun invoke(): androidx.compose.runtime.MutableIntState = mutableIntStateOf(0)
}
