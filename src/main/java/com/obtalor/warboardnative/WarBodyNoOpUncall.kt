/*
 * An uncall callback that accepts any target and does nothing.
 */
package com.obtalor.warboardnative

internal object WarBodyNoOpUncall : (EnemyTarget) -> Unit {
    override fun invoke(target: EnemyTarget) = Unit
}
