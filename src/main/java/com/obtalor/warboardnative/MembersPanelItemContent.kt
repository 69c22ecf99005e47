/*
 * Renders the lazy-list item at an index as a MemberRow, casting it to MemberBars and passing one
 * shared nowMs.
 */
package com.obtalor.warboardnative

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class MembersPanelItemContent(
    private val items: List<Any?>,
    private val nowMs: Long,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val bars = items[index] as MemberBars
        MemberRow(bars, nowMs)
    }
}
