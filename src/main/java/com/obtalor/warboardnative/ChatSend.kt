/*
 * Posts a chat message for a war, raising the sending flag around the call and reporting failures
 * through the error state.
 */
package com.obtalor.warboardnative

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun sendChat(
    context: Context,
    warId: String,
    text: String,
    messages: SnapshotStateList<ChatMessage>,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    sending.value = true
    // Without auth the function returns quietly and leaves error untouched.
    val auth = AuthRepository.ensureAuth(context) ?: run {
        sending.value = false
        return
    }
    val server = Prefs.snapshot(context).second
    val result = WarboardApi.sendChatMessage(server, auth.token, warId, text)
    when (result) {
        is AdminResult.Error -> error.value = result.message
        AdminResult.Ok -> {
            // Reload the history when the realtime stream is offline
            if (!RealtimeStream.connected.value) {
                // Clearing then refilling replaces local messages with the server history, so the
                // sent message shows even without a stream event.
                messages.clear()
                messages.addAll(WarboardApi.fetchChatHistory(server, auth.token, warId))
            }
        }
    }
    sending.value = false
}
