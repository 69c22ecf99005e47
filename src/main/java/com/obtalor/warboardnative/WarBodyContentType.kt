/*
 * Maps a list index to the content type that the supplied function gives for the target at that
 * index in the captured list.
 */
package com.obtalor.warboardnative

internal class WarBodyContentType(
    private val contentType: (EnemyTarget) -> Any?,
    private val items: List<EnemyTarget>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
