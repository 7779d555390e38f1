/*
 * Renders one chat session as a single composable screen. It collects the session's state flows
 * and switches among a loading spinner, a waiting panel, the message thread with its composer, and
 * a terminal notice. ChatScreen starts the session when it enters composition and disconnects it
 * when it leaves. A loop ticking once a second feeds the current time to both countdown
 * formatters. Thread keeps the list scrolled to its newest rows and hands input to Composer, which
 * reports typing changes and sends messages through the session.
 */
package com.zalsavik.android.ui.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.snapshotFlow
import com.zalsavik.android.core.chat.ChatMessage
import com.zalsavik.android.core.chat.ChatSession
import com.zalsavik.android.core.chat.ChatState
import com.zalsavik.android.ui.components.DisplayHeadline
import com.zalsavik.android.ui.components.PillButton
import com.zalsavik.android.ui.components.TabularText
import com.zalsavik.android.ui.theme.AppColors
import com.zalsavik.android.ui.theme.ChatColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * One screen for every chat state: while waiting it shows the Q-Code and countdown (or the
 * thread when resumed); once chatting it shows the thread and composer; once over it shows
 * the terminal notice.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(session: ChatSession, onHome: () -> Unit, resumed: Boolean = false) {
    // Each collected value recomposes the screen whenever the session publishes a new state,
    // message list, typing flag, expiry time or encryption flag.
    val state by session.state.collectAsState()
    val messages by session.messages.collectAsState()
    val peerTyping by session.peerTyping.collectAsState()
    val expiresAt by session.expiresAt.collectAsState()
    val encrypted by session.encrypted.collectAsState()
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Keyed on the session object, so start runs once per session and runs again only if a
    // different session is passed in.
    LaunchedEffect(session) { session.start() }
    // Leaving the screen, or replacing the session, disconnects the old session; the leave button
    // calls the same method while the screen is still shown.
    DisposableEffect(session) { onDispose { session.disconnect() } }
    // Ticks the clock used by the countdowns.
    LaunchedEffect(Unit) {
        // The loop ends only when the effect leaves composition and its coroutine is cancelled at
        // the delay; each write to now recomposes every countdown once a second.
        while (true) { now = System.currentTimeMillis(); delay(1_000) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // An expiry of zero or less counts as not yet known, so no countdown label
                        // is drawn.
                        if (state == ChatState.CHATTING && expiresAt > 0) {
                            Text(
                                "Free 24h · expires in ${countdown(expiresAt, now)}",
                                color = AppColors.muted,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                },
                actions = {
                    androidx.compose.animation.AnimatedVisibility(
                        visible = state == ChatState.CHATTING,
                        enter = androidx.compose.animation.fadeIn(),
                        exit = androidx.compose.animation.fadeOut(),
                    ) {
                        PillButton(label = "leave", onClick = session::disconnect)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = AppColors.canvas,
                    titleContentColor = AppColors.ink,
                ),
            )
        },
    ) { padding ->
        Box(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .background(ChatColors.background),
        ) {
            // WAITING shows the Q-Code panel unless resumed; every state other than LOADING,
            // WAITING and CHATTING falls to the terminal notice.
            when (state) {
                ChatState.LOADING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                ChatState.WAITING -> {
                    if (!resumed){
                        WaitingPanel(session, now)
                    }else{
                        // A resumed session still waiting shows its past messages, but the waiting
                        // banner takes the composer's place, so nothing can be sent until the
                        // state becomes CHATTING.
                        Thread(session, messages, peerTyping, encrypted, true)
                    }
                }
                ChatState.CHATTING -> {
                    Thread(session, messages, peerTyping, encrypted)
                }
                else -> Terminal(state, onHome)
            }
        }
    }
}

/**
 * Shows the shareable token and join countdown to the host, or a spinner to any other role.
 */
@Composable
private fun WaitingPanel(session: ChatSession, now: Long) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The role is compared as a plain string, so any value other than "host" gets the guest
        // spinner.
        if (session.role == "host") {
            Text("Share this Q-Code", style = MaterialTheme.typography.bodyLarge, color = AppColors.muted)
            TabularText(session.token, 40, modifier = Modifier.padding(vertical = 8.dp).testTag("otp"))
            Text(
                "Send it to one person. It works once.",
                style = MaterialTheme.typography.bodySmall,
                color = AppColors.muted,
            )
            // The expiry is read directly rather than collected; the label still refreshes because
            // now changes each second. For example, 125,000 ms left gives 125 s, shown as "2:05".
            Text(
                "Time left to join ${shortCountdown(session.expiresAt.value, now)}",
                style = MaterialTheme.typography.bodySmall,
                color = AppColors.danger,
            )
        } else {
            CircularProgressIndicator(color = AppColors.accentLine)
            Text("Waiting for the host…", modifier = Modifier.padding(top = 12.dp), color = AppColors.muted)
        }
    }
}

@Composable
private fun Thread(
    session: ChatSession,
    messages: List<ChatMessage>,
    peerTyping: Boolean,
    encrypted: Boolean,
    waitingForPeer: Boolean = false
) {
    val listState = rememberLazyListState()
    // Runs again whenever a message is added or removed or the typing row appears or disappears;
    // the target index is the message count plus one for the typing row.
    LaunchedEffect(messages.size, peerTyping) {
        if (messages.isNotEmpty() || peerTyping) {
            listState.animateScrollToItem((messages.size + if (peerTyping) 1 else 0).coerceAtLeast(0))
        }
    }
    // Keeps the newest item in view when the viewport shrinks (e.g. the keyboard opens).
    LaunchedEffect(listState) {
        // Starting from 0 means the first measured height never triggers a scroll; only a later,
        // smaller height does.
        var lastHeight = 0
        snapshotFlow { listState.layoutInfo.viewportSize.height }
            .distinctUntilChanged()
            .collect { height ->
                val count = listState.layoutInfo.totalItemsCount
                if (height < lastHeight && count > 0) {
                    // The total item count includes the encryption note and typing rows, so this
                    // targets the very last row shown.
                    listState.scrollToItem(count - 1)
                }
                lastHeight = height
            }
    }
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (encrypted){
                // A fixed key keeps the note as the same list item across recompositions.
                item ("e2ee"){E2eeNote()}
            }
            // Message ids serve as LazyColumn keys, so they must be unique within the list.
            items(messages, key = { it.id }) { message -> ChatBubble(message) }
            if (peerTyping) item { TypingIndicator() }
        }
        if (waitingForPeer){
            Text(
                "Waiting peer to join ...",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(color = AppColors.surface)
                    .padding(vertical = 14.dp),
                color = AppColors.muted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }else{
            Composer(session)
        }

    }
}
@Composable
private fun E2eeNote() {
    // Centers the encryption notice in a rounded surface as the first row of the thread.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = AppColors.surface,
        ) {
            E2eeNoteContent()
        }
    }
}

@Composable
private fun Composer(session: ChatSession) {
    // The draft lives only in this composable and is lost when the composer leaves composition,
    // such as when the banner replaces it.
    var text by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Row(
        Modifier
            .fillMaxWidth()
            .background(color = AppColors.surface)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Typing is reported only on transitions: "h" then "hi" sends true once, and clearing the
        // field sends false; edits in between send nothing.
        OutlinedTextField(
            value = text,
            onValueChange = {
                val wasEmpty = text.isEmpty()
                text = it
                if (wasEmpty && it.isNotEmpty()) scope.launch { session.setTyping(true) }
                else if (it.isEmpty()) scope.launch { session.setTyping(false) }
            },
            modifier = Modifier.weight(1f).testTag("composer"),
            placeholder = { ComposerPlaceholder() },
            maxLines = 5,
        )
        // The draft is captured and cleared before launching, so the field empties at once; the
        // send finishes before typing is turned off.
        Button(
            onClick = {
                val t = text; text = ""
                scope.launch { session.send(t); session.setTyping(false) }
            },
            enabled = text.isNotBlank(),
        ) { SendLabel() }
    }
}

/**
 * Maps a final state to a headline and offers a button that calls onHome.
 */
@Composable
private fun Terminal(state: ChatState, onHome: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Any state not listed here, including ones added to ChatState later, reads
        // "Disconnected".
        val copy = when (state) {
            ChatState.EXPIRED -> "Link expired"
            ChatState.PEER_LEFT -> "Peer left"
            ChatState.ROOM_FULL -> "Link already in use"
            ChatState.NOT_FOUND -> "This code is invalid"
            ChatState.INACTIVE -> "No activity for 5 minutes"
            ChatState.WAIT_TIMEOUT -> "No one joined in time"
            else -> "Disconnected"
        }
        DisplayHeadline(copy)
        PillButton("Home", onClick = onHome, modifier = Modifier.padding(top = 20.dp))
    }
}

/**
 * Seconds are cut off and the result never drops below zero: 9,000,000 ms left gives 9000 s, shown
 * as "2h 30m", and a passed expiry shows "0h 00m".
 */
private fun countdown(expiresAt: Long, now: Long): String {
    val left = ((expiresAt - now) / 1000).coerceAtLeast(0)
    return "%dh %02dm".format(left / 3600, (left % 3600) / 60)
}

/**
 * Minutes are not wrapped into hours, so 3725 s left shows as "62:05".
 */
private fun shortCountdown(expiresAt: Long, now: Long): String {
    val left = ((expiresAt - now) / 1000).coerceAtLeast(0)
    return "%d:%02d".format(left / 60, left % 60)
}
