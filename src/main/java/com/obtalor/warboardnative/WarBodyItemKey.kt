/*
 * Maps a list index to the key that the supplied function gives for the target at that index in
 * the captured list.
 */
package com.obtalor.warboardnative

internal class WarBodyItemKey(
    private val key: (EnemyTarget) -> Any,
    private val items: List<EnemyTarget>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
