/*
 * Turns a per-message key function into an index-to-key lookup over items.
 */
package com.obtalor.warboardnative

internal class ItemKeyLookup(
    private val items: List<ChatMessage>,
    private val key: (ChatMessage) -> String,
) : (Int) -> String {
    override fun invoke(index: Int): String = key(items[index])
}
