/*
 * A function object that returns targetTimer's comparable result for each target.
 */
package com.obtalor.warboardnative

internal object WarBodyRestTimer : (EnemyTarget) -> Comparable<*> {
    override fun invoke(target: EnemyTarget) = targetTimer(target)
}
