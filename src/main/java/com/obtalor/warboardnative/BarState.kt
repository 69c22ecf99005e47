/*
 * Immutable snapshot of a bar: current value against a maximum that defaults to 100, plus three
 * timing counts.
 */
package com.obtalor.warboardnative

data class BarState(
    val current: Int = 0,
    val maximum: Int = 100,
    val interval: Int = 0,
    val ticktime: Int = 0,
    val fulltime: Int = 0
)
