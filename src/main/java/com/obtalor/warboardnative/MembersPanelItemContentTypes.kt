/*
 * Maps a lazy-list index to a content type by applying contentType to the item there.
 */
package com.obtalor.warboardnative

class MembersPanelItemContentTypes(
    private val contentType: (Any?) -> Nothing?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
