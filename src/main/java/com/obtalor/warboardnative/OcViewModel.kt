package com.obtalor.warboardnative

/**
 * Checks the largest unit first, e.g. 1_500_000 gives "1.50M" and 1_500 gives "1.5K".
 */
fun Long.formatMoney(): String {
    return when {
        this >= 1_000_000_000L -> "%.2fB".format(this / 1_000_000_000.0)
        this >= 1_000_000L -> "%.2fM".format(this / 1_000_000.0)
        this >= 1_000L -> "%.1fK".format(this / 1_000.0)
        else -> this.toString()
    }
}
