/*
 * A deal callback that accepts any target and does nothing.
 */
package com.obtalor.warboardnative

internal object WarBodyNoOpDeal : (EnemyTarget) -> Unit {
    override fun invoke(target: EnemyTarget) = Unit
}
