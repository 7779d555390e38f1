/*
 * Shows the chat list: it merges chat entries from the call log with stored conversations into
 * rows, labels them from the address book, and lets each row be swiped left to delete. ChatsScreen
 * collects three store flows, so any store change rebuilds the rows through buildChatRows, and
 * previewFor then decorates each row from the message history. Deleting removes the chat from the
 * history and the call log at once. A snapshot is kept in memory until the snackbar closes, and
 * both stores are restored from it if Undo is tapped. SwipeToDeleteRow owns the drag state for
 * each row and calls back into that delete path, either on a full swipe or on a tap on the
 * revealed action.
 */
package com.zalsavik.android.ui.feature.chats

import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.zalsavik.android.R
import com.zalsavik.android.core.addressbook.AddressBookStore
import com.zalsavik.android.core.calls.CALL_DIRECTION_INCOMING
import com.zalsavik.android.core.calls.CALL_KIND_CHAT
import com.zalsavik.android.core.calls.CallEntry
import com.zalsavik.android.core.calls.CallLogStore
import com.zalsavik.android.core.chat.ChatHistoryStore
import com.zalsavik.android.core.chat.StoredConversation
import com.zalsavik.android.ui.components.AppTopBar
import com.zalsavik.android.ui.components.EmptyState
import com.zalsavik.android.ui.components.QCodeActionsRow
import com.zalsavik.android.ui.feature.history.chatListTime
import com.zalsavik.android.ui.feature.history.historyTitle
import com.zalsavik.android.ui.theme.AppColors

import kotlin.math.max
import kotlin.math.roundToInt

import kotlinx.coroutines.launch

/**
 * Tapping a row opens it through onOpen when it is permanent or has messages, and through onStart
 * otherwise; onContact and onCreate are only handed on to the actions row.
 */
@Composable
fun ChatsScreen(
    onOpen: (code: String) -> Unit,
    onStart: (code: String) -> Unit,
    onContact: () -> Unit,
    onCreate: () -> Unit,
) {
    val context = LocalContext.current
    val entries by CallLogStore.entries.collectAsState()
    val conversations by ChatHistoryStore.conversations.collectAsState()
    val addressEntries by AddressBookStore.entries.collectAsState()
    // Keyed on Unit, so the stores are loaded once each time the screen enters composition. Until
    // then the rows come from whatever the flows already hold, possibly an empty list that shows
    // the empty state.
    LaunchedEffect(Unit) {
        CallLogStore.ensure(context)
        ChatHistoryStore.ensure(context)
        AddressBookStore.ensure(context)
    }

    // Keys are the uppercased codes. The map is rebuilt only when the address book changes, and it
    // is a remember key for rows below, so a label edit rebuilds the list.
    val labels = remember(addressEntries) {
        addressEntries.associate { it.code.uppercase() to it.label }
    }
    // Built from the call log and chat history; the address book only supplies labels.
    val rows = remember(entries, conversations, labels) { buildChatRows(entries, conversations, labels) }

    val snackbarHost = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // The snapshot is taken before deleting because the stores no longer hold the data afterwards,
    // and Undo can only put back what is captured here. A code found in neither store returns
    // early, so no snackbar appears.
    fun delete(code: String) {
        val conversation = ChatHistoryStore.conversations.value.firstOrNull { it.code == code }
        val callEntries = CallLogStore.entries.value.filter { it.kind == CALL_KIND_CHAT && it.code == code }
        if (conversation == null && callEntries.isEmpty()) return
        // Removes the chat right away, then offers Undo.
        ChatHistoryStore.delete(code)
        CallLogStore.deleteChat(code)
        // The coroutine belongs to this screen's composition; if the screen leaves before the
        // snackbar finishes, it is cancelled and the deletion stands.
        scope.launch {
            val result = snackbarHost.showSnackbar(
                "Chat deleted",
                actionLabel = "Undo",
                duration = SnackbarDuration.Short,
            )
            if (result == SnackbarResult.ActionPerformed) {
                // Restores exactly the chat call entries captured above, and the conversation only
                // if one existed.
                conversation?.let(ChatHistoryStore::restore)
                CallLogStore.restore(callEntries)
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Column(modifier = Modifier.padding(horizontal = 24.dp)) {
                    AppTopBar(wordmarkTag = "brand_chat")
                    Spacer(Modifier.height(12.dp))
                    QCodeActionsRow(onContact = onContact, onCreate = onCreate)
                    Spacer(Modifier.height(12.dp))
                }

                if (rows.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 24.dp),
                    ) {
                        EmptyState(
                            title = "No chats yet",
                            body = "Your chat history shows up here.",
                        )
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Keyed by code so animateItem() can move the remaining rows when one is deleted.
                        items(rows, key = { it.code }) { row ->
                            SwipeToDeleteRow(
                                onDelete = { delete(row.code) },
                                modifier = Modifier.animateItem(),
                            ) {
                                Surface(modifier = Modifier.fillMaxWidth(), color = AppColors.canvas) {
                                    // historyTitle picks the shown name from the label, code,
                                    // direction and peer code; its first character, uppercased, is
                                    // passed as the initial.
                                    val display = historyTitle(row.label, row.code, row.incoming, row.peerCode)
                                    ConversationRow(
                                        title = display,
                                        initial = display.take(1).uppercase(),
                                        preview = previewFor(row),
                                        time = chatListTime(row.updatedAt),
                                        onTap = {
                                            if (row.permanent || row.hasMessages) {
                                                onOpen(row.code)
                                            } else {
                                                onStart(row.code)
                                            }
                                        },
                                        modifier = Modifier.padding(horizontal = 24.dp),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // Placed in the outer Box after the Surface, so it draws above the list and stays pinned
        // to the bottom.
        SnackbarHost(snackbarHost, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp))
    }
}

// What the chat-list row shows under the title. Sent messages get a "You: " prefix and the
// message's tick.
private fun previewFor(row: ChatRow): ConversationPreview {
    // Uses the last stored message for the code. With none, the row reads Tap to chat and
    // isMessage is false; an incoming message with empty text shows an ellipsis instead.
    val message = ChatHistoryStore.messages(row.code).lastOrNull()
        ?: return ConversationPreview(text = "Tap to chat", isMessage = false)
    val fromMe = message.direction == "out"
    return ConversationPreview(
        prefix = if (fromMe) "You: " else null,
        text = message.text.ifEmpty { if (fromMe) "" else "…" },
        tick = if (fromMe) message.tick else null,
        isMessage = true,
    )
}

// One row per chat code, merged from the call log and the stored conversations. Rows without
// messages stay only while permanent and started within the last week.
internal fun buildChatRows(
    entries: List<CallEntry>,
    conversations: List<StoredConversation>,
    labels: Map<String, String>,
): List<ChatRow> {
    // Timestamps here are seconds since the epoch as Double, matching updatedAt. Example: a
    // permanent row with no messages started eight days ago falls below this cutoff and is
    // dropped, while one started three days ago stays.
    val recentCutoff = System.currentTimeMillis() / 1000.0 - ROOM_TTL_SECONDS
    // Insertion order only matters for ties in the final sort, which keeps equal timestamps in the
    // order they were first seen.
    val rows = LinkedHashMap<String, ChatRow>()
    for (entry in entries) {
        if (entry.kind != CALL_KIND_CHAT) continue
        val current = rows[entry.code]
        // Keeps the newest chat entry per code. An entry not strictly later than the stored one is
        // skipped, so for equal startedAt the first entry seen wins. Example: entries at 100 then
        // 90 keep the one at 100.
        if (current != null && !(entry.startedAt > current.updatedAt)) continue
        // A newer entry replaces the row but keeps an earlier known peerCode when it has none, and
        // carries over hasMessages, which is always false in this first loop.
        rows[entry.code] = ChatRow(
            code = entry.code,
            label = labels[entry.code],
            updatedAt = entry.startedAt,
            hasMessages = current?.hasMessages ?: false,
            permanent = entry.permanent,
            incoming = entry.direction == CALL_DIRECTION_INCOMING,
            peerCode = entry.peerCode ?: current?.peerCode,
        )
    }
    // A conversation always marks its row as having messages, so the row survives the filter
    // whatever its age. The time is the later of the conversation and the call entry. Flags from
    // the call log carry over and default to false when there was no chat entry.
    for (conversation in conversations) {
        val current = rows[conversation.code]
        rows[conversation.code] = ChatRow(
            code = conversation.code,
            label = labels[conversation.code] ?: current?.label,
            updatedAt = max(conversation.updatedAt, current?.updatedAt ?: 0.0),
            hasMessages = true,
            permanent = current?.permanent ?: false,
            incoming = current?.incoming ?: false,
            peerCode = current?.peerCode,
        )
    }
    // Rows come out newest first.
    return rows.values
        .filter { it.hasMessages || (it.permanent && it.updatedAt >= recentCutoff) }
        .sortedByDescending { it.updatedAt }
}

// One week, in seconds.
private const val ROOM_TTL_SECONDS = 7.0 * 24 * 60 * 60
/**
 * Used both as the Revealed anchor distance and as the icon box width, so the icon exactly fills
 * the strip uncovered when the row is revealed.
 */
private val DeleteActionWidth = 88.dp

// A row that reveals a Delete action on a left swipe. Swiping all the way across, or tapping the
// revealed action, deletes it.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SwipeToDeleteRow(
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val actionWidthPx = with(density) { DeleteActionWidth.toPx() }
    val flingVelocityPx = with(density) { 125.dp.toPx() }       // flick threshold
    // The drag state below is remembered across recompositions, so its callback reads onDelete
    // through this holder and always calls the newest lambda rather than the one from the first
    // composition.
    val dismiss = rememberUpdatedState(onDelete)
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val rowWidthPx = with(density) { maxWidth.toPx() }
        // Recreated when the row width or the action width in pixels changes, which resets the row
        // to Settled.
        val state = remember(rowWidthPx, actionWidthPx) {
            // A release past half the way to the next anchor settles there. A fling faster than
            // flingVelocityPx per second moves on regardless of position. Example: with a 176 px action,
            // letting go past -88 px snaps to Revealed.
            AnchoredDraggableState(
                initialValue = RevealValue.Settled,
                anchors = DraggableAnchors {
                    // Offsets grow negative as the content moves left. Dismissed lies a full row
                    // width away, so the content slides completely off before the delete runs.
                    RevealValue.Settled at 0f
                    RevealValue.Revealed at -actionWidthPx
                    RevealValue.Dismissed at -rowWidthPx
                },
                positionalThreshold = { distance -> distance * 0.5f },
                velocityThreshold = { flingVelocityPx },
                snapAnimationSpec = tween(),
                decayAnimationSpec = exponentialDecay(),
                // Swiping all the way across deletes the row.
                confirmValueChange = { value ->
                    if (value == RevealValue.Dismissed) dismiss.value()
                    true
                },
            )
        }
        // Attached only to the foreground Box below, so dragging moves the content and never the
        // Delete panel.
        val drag = Modifier.anchoredDraggable(state, Orientation.Horizontal)
        // Drawn first so it sits behind the content; matchParentSize takes the content's size
        // without changing how the parent is measured.
        Box(
            // The Delete panel only takes taps while revealed.
            modifier = Modifier.matchParentSize().background(AppColors.ink).clickable(
                enabled = state.currentValue == RevealValue.Revealed,
                onClick = { dismiss.value() },
            ),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Box(
                modifier = Modifier.width(DeleteActionWidth).fillMaxHeight(),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_delete),
                    contentDescription = "Delete",
                    tint = AppColors.surface,
                )
            }
        }
        // Drawn after the panel, so at offset zero it covers the panel completely and only the
        // strip it has slid away from shows through.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                // The offset is NaN until the anchors are set.
                .offset {
                    // The offset is read inside this lambda, so drag updates are applied during
                    // layout instead of recomposing the row.
                    val offset = state.offset
                    IntOffset(if (offset.isNaN()) 0 else offset.roundToInt(), 0)
                }
                .then(drag),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}
