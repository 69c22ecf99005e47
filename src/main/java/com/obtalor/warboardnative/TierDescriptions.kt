package com.obtalor.warboardnative

/** Text describing each stat tier, S down to D. */
data class TierDescriptions(val s: String, val a: String, val b: String, val c: String, val d: String)
