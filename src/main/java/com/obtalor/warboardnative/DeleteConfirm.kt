/*
 * Confirms deleting one chat message: it clears the pending id at once, then deletes on the server
 * in a coroutine and removes the message locally only on success.
 */
package com.obtalor.warboardnative

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteConfirm(
    private val scope: CoroutineScope,
    private val pendingDeleteId: MutableState<String?>,
    private val context: Context,
    private val warId: String,
    private val id: String,
    private val messages: SnapshotStateList<ChatMessage>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Cleared before launching, so the pending state ends even while the request runs or
        // fails.
        pendingDeleteId.value = null
        scope.launch {
            val auth = AuthRepository.ensureAuth(context) ?: return@launch
            val server = Prefs.snapshot(context).second
            when (val result = WarboardApi.deleteChatMessage(server, auth.token, warId, id)) {
                is AdminResult.Error -> error.value = result.message
                // A realtime ChatDeleted event may also remove it; removeAll tolerates the entry
                // being gone.
                AdminResult.Ok -> messages.removeAll { it.id == id }
            }
        }
    }
}
