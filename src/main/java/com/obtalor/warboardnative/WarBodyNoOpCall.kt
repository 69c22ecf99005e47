/*
 * A call callback that accepts any target and does nothing.
 */
package com.obtalor.warboardnative

internal object WarBodyNoOpCall : (EnemyTarget) -> Unit {
    override fun invoke(target: EnemyTarget) = Unit
}
