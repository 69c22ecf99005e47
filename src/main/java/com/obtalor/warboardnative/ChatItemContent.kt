/*
 * Draws the chat row at a lazy-list index; deleting only records the message id as pending for a
 * later confirmation.
 */
package com.obtalor.warboardnative

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChatItemContent(
    private val items: List<ChatMessage>,
    private val isAdmin: MutableState<Boolean>,
    private val pendingDeleteId: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val msg = items[index]
        // onDelete rechecks isAdmin at tap time, not just at composition.
        ChatRow(
            msg = msg,
            canDelete = isAdmin.value,
            onDelete = { if (isAdmin.value) pendingDeleteId.value = msg.id },
        )
    }
}
