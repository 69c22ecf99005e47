package com.obtalor.warboardnative

/** Counts per tier, S down to D. */
data class TierCounts(val s: Int, val a: Int, val b: Int, val c: Int, val d: Int)
