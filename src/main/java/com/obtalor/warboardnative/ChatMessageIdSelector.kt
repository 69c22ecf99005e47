package com.obtalor.warboardnative

/**
 * Keys each chat row by its message id.
 */
private object ChatMessageIdSelector : (ChatMessage) -> String {
    override fun invoke(msg: ChatMessage): String = msg.id
}
