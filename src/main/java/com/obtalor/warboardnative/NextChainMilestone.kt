package com.obtalor.warboardnative

/**
 * Strictly greater: at 10 the next milestone is 25. At or above 100000 it stays 100000.
 */
internal fun nextChainMilestone(current: Int): Int {
    val ladder = intArrayOf(10, 25, 50, 100, 250, 500, 1000, 2500, 5000, 10000, 25000, 50000, 100000)
    for (t in ladder) if (t > current) return t
    return 100000
}
