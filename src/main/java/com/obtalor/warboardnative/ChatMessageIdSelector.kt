/*
 * Maps a chat message to its id, for use as a key.
 */
package com.obtalor.warboardnative

internal object ChatMessageIdSelector : (ChatMessage) -> String {
    override fun invoke(msg: ChatMessage): String = msg.id
}
