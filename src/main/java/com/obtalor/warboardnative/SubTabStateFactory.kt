/*
 * Each call makes a new, separate Compose integer state that starts at zero, so the object can
 * serve as a no-argument factory.
 */
package com.obtalor.warboardnative

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

private object SubTabStateFactory : () -> MutableIntState {
	override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
