/*
 * Applies realtime stream events to the shared message list: new chat messages are appended once
 * per id, deletions remove by id, and every other event type is ignored.
 */
package com.obtalor.warboardnative

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector

internal class ChatMessageCollector(private val messages: SnapshotStateList<ChatMessage>) :
    FlowCollector<RealtimeStream.StreamEvent> {
    override suspend fun emit(value: RealtimeStream.StreamEvent) {
        when (value) {
            is RealtimeStream.StreamEvent.ChatMessage -> {
                // Ignore messages that are already shown
                if (messages.none { it.id == value.id }) {
                    // Copies the event fields into a new ChatMessage appended at the end, so list
                    // order follows arrival order.
                    messages.add(
                        ChatMessage(
                            id = value.id,
                            ts = value.ts,
                            playerId = value.playerId,
                            playerName = value.playerName,
                            factionPosition = value.factionPosition,
                            text = value.text,
                        ),
                    )
                }
            }

            is RealtimeStream.StreamEvent.ChatDeleted -> {
                // Removes every entry with that id; an unknown id changes nothing.
                messages.removeAll { it.id == value.msgId }
            }

            else -> Unit
        }
    }
}
