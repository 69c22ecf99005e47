/*
 * Draws one target row for a lazy list. It picks the target by index and looks up its stats and
 * travel entries by the target's id. The row gets the call, uncall and deal callbacks. All inputs
 * are fixed when the object is built, so new data needs a new instance.
 */
package com.obtalor.warboardnative

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

internal class WarBodyTargetItem(
    private val items: List<EnemyTarget>,
    private val warOver: Boolean,
    private val enemyStats: Map<String, Long>,
    private val travelInfo: Map<String, TravelInfo>,
    private val nowMs: Long,
    private val onCall: (EnemyTarget) -> Unit,
    private val onUncall: (EnemyTarget) -> Unit,
    private val onDeal: (EnemyTarget) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since an index out of range throws.
        val item = items[index]
        // Rows are dimmed once the war is over
        Box(
            modifier = if (warOver) Modifier.alpha(0.4f) else Modifier,
            contentAlignment = Alignment.TopStart
        ) {
            // An id missing from either map passes null instead of failing. The three callbacks
            // are passed through unchanged.
            TargetRow(
                target = item,
                bs = enemyStats[item.id],
                travel = travelInfo[item.id],
                nowMs = nowMs,
                onCall = onCall,
                onUncall = onUncall,
                onDeal = onDeal
            )
        }
    }
}
