package com.obtalor.warboardnative

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// ─── War chat ──────────────────────────────────────────────────────────
// History on entry, live messages and deletions from the realtime stream,
// a send field, and for admins delete (long-press a row) after a confirm.

@Composable
internal fun WarChat(warId: String, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val messages = remember(warId) { mutableStateListOf<ChatMessage>() }
    val isAdmin = remember { mutableStateOf(false) }
    val pendingDeleteId = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var draft by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    LaunchedEffect(warId) { RealtimeStream.events.collect(ChatMessageCollector(messages)) }
    LaunchedEffect(warId) {
        val auth = AuthRepository.ensureAuth(ctx) ?: return@LaunchedEffect
        isAdmin.value = auth.isAdmin
        val base = Prefs.snapshot(ctx).second
        val history = runCatching { WarboardApi.fetchChatHistory(base, auth.token, warId) }.getOrDefault(emptyList())
        messages.clear()
        messages.addAll(history)
    }
    // Keep the newest message in view.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }

    Column(modifier.background(MaterialTheme.colorScheme.surface).padding(horizontal = 12.dp, vertical = 6.dp)) {
        Text("War chat", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        error.value?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
                TextButton(onClick = ClearErrorAction(error)) { Text("Dismiss") }
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            items(
                messages.size,
                key = ItemKeyLookup(messages, ChatMessageIdSelector),
                contentType = ContentTypeLookup(messages, NoContentType),
            ) { i -> with(ChatItemContent(messages, isAdmin, pendingDeleteId)) { invoke(i) } }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(draft, { draft = it }, Modifier.weight(1f),
                              placeholder = { Text("Message") }, singleLine = true)
            Button(
                onClick = {
                    val text = draft
                    draft = ""
                    scope.launch { sendChat(ctx, warId, text, messages, sending, error) }
                },
                enabled = draft.isNotBlank() && !sending.value,
            ) { Text(if (sending.value) "Sending…" else "Send") }
        }
    }

    val deleteId = pendingDeleteId.value ?: return
    AlertDialog(
        onDismissRequest = ClearPendingDeleteAction(pendingDeleteId),
        title = { Text("Delete message?") },
        confirmButton = {
            TextButton(onClick = DeleteConfirm(scope, pendingDeleteId, ctx, warId, deleteId, messages, error)) {
                Text("Delete")
            }
        },
        dismissButton = { TextButton(onClick = ClearPendingDeleteAction(pendingDeleteId)) { Text("Cancel") } },
    )
}

/** One chat message; a long-press asks to delete it where [canDelete]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatRow(msg: ChatMessage, canDelete: Boolean, onDelete: () -> Unit) {
    Column(Modifier.fillMaxWidth()
        .combinedClickable(onClick = ChatRowNoOp, onLongClick = if (canDelete) onDelete else null)
        .padding(vertical = 3.dp)) {
        val position = msg.factionPosition.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""
        Text("${msg.playerName}$position", color = MaterialTheme.colorScheme.primary,
             fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Text(msg.text, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
    }
}
