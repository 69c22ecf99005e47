/*
 * Pins shortDur and formatMoney at the edges where their output changes unit.
 */
package com.obtalor.warboardnative

import org.junit.Assert.assertEquals
import org.junit.Test

/** The Faction tab's duration and money formats at their unit bounds. */
class OcRulesTest {
    @Test
    fun shortDurBounds() {
        // Partial minutes are dropped: 59 s shows 0m and 3599 s shows 59m.
        assertEquals("0m", shortDur(59))
        assertEquals("59m", shortDur(3599))
        assertEquals("1h 1m", shortDur(3661))
        assertEquals("23h 59m", shortDur(86399))
        // From one day up the minutes drop out: 90061 s is 1 d 1 h 1 m and shows 1d 1h.
        assertEquals("1d 1h", shortDur(90061))
    }

    @Test
    fun formatMoneyBounds() {
        assertEquals("999", formatMoney(999))
        // Thousands get one decimal, while millions and billions get two.
        assertEquals("1.0K", formatMoney(1_000))
        assertEquals("1.00M", formatMoney(1_000_000))
        assertEquals("1.50M", formatMoney(1_500_000))
        assertEquals("1.00B", formatMoney(1_000_000_000))
    }
}
