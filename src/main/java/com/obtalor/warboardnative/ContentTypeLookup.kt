/*
 * Adapts a per-message content-type function to index-based lookups over items.
 */
package com.obtalor.warboardnative

internal class ContentTypeLookup(
    private val items: List<ChatMessage>,
    private val contentType: (ChatMessage) -> String?,
) : (Int) -> String? {
    override fun invoke(index: Int): String? = contentType(items[index])
}
