/*
 * Maps a lazy-list index to a list key by applying key to that item.
 */
package com.obtalor.warboardnative

class MembersPanelItemKeys(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
