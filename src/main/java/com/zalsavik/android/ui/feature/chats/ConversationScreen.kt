package com.zalsavik.android.ui.feature.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalsavik.android.core.Token
import com.zalsavik.android.core.calls.CallLogStore
import com.zalsavik.android.core.chat.ChatHistoryStore
import com.zalsavik.android.core.chat.ChatSession
import com.zalsavik.android.core.chat.ChatWait
import com.zalsavik.android.core.e2ee.DeviceStore
import com.zalsavik.android.core.net.ApiClient
import com.zalsavik.android.core.potp.ChatIdentitySeal
import com.zalsavik.android.core.potp.PotpCodes
import com.zalsavik.android.core.potp.PotpHost
import com.zalsavik.android.ui.components.AppTopBar
import com.zalsavik.android.ui.components.Screen
import com.zalsavik.android.ui.feature.chat.ChatBubble
import com.zalsavik.android.ui.feature.chat.ChatScreen
import com.zalsavik.android.ui.theme.AppColors
import com.zalsavik.android.ui.theme.ChatColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * A peer chat. One-time codes show the stored message history; permanent codes open a
 * live chat session.
 *
 * @param code the Q-Code of the conversation
 */
@Composable
fun ConversationScreen(code: String, onHome: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // Looked up once per code, not on every recomposition.
    val permanent = remember(code) { CallLogStore.isPermanent(code) }
    val hosting = PotpHost.state.collectAsState().value.chat?.code == code
    // Live session of a permanent code, built once the join succeeds.
    val session = remember { mutableStateOf<ChatSession?>(null) }
    val joinError = remember { mutableStateOf<String?>(null) }
    // The screen owns this scope and the session shares it, so leaving the screen also ends the
    // session's work. SupervisorJob keeps one failed child from cancelling the others.
    val scope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    DisposableEffect(Unit) { onDispose { scope.cancel() } }

    // Joining side of a permanent code: seal the own identity and start the chat channel.
    LaunchedEffect(code, permanent, hosting) {
        // Runs again whenever hosting flips, so this guard keeps one join per screen: nothing for
        // one-time codes or for the host side, and no retry once a session or an error exists.
        if (!permanent || hosting || session.value != null || joinError.value != null) return@LaunchedEffect
        try {
            // Derived from the code this device hosts, which may be null when it hosts none.
            val ownChatCode = PotpCodes.ownChatCode(PotpHost.state.value.chat?.code)
            val body = ChatIdentitySeal.sealedBodyFor(code, ownChatCode) { ApiClient.potpResolve(it) }
            val resp = ApiClient.potpChatStart(Token.clientHash(code), body)
            session.value = ChatSession(
                resp.token,
                "peer",
                code,
                DeviceStore.get(context),
                scope,
                ownChatCode,
            )
        } catch (e: Exception) {
            // A cancelled join (the effect restarting) is no failure and lets the next run join.
            if (e is CancellationException) throw e
            // Every other failure gets this one message. joinError is remembered, so the guard
            // above blocks retries while the screen stays composed.
            joinError.value = "This Q-Code is invalid or already used."
        }
    }

    // While hosting a permanent code without a session, mark this code as waiting for the peer.
    DisposableEffect(code, permanent, hosting, session.value) {
        if (permanent && hosting && session.value == null) {
            ChatWait.hostWaitingCode = code
        }
        // Clear only when the value is still this code, so a different waiting code set elsewhere
        // is not wiped.
        onDispose { if (ChatWait.hostWaitingCode == code) ChatWait.hostWaitingCode = null }
    }

    when {
        !permanent -> Screen {
            AppTopBar("Peer", onBack = onBack)
            ChatHistory(code, oneTimeFooter(code))
        }
        // A live session is checked before the error and hosting branches, so once joined the chat
        // always shows.
        session.value != null -> ChatScreen(session.value!!, onHome, true)
        joinError.value != null -> Screen {
            AppTopBar(onBack = onBack)
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    joinError.value!!,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Host side: the code's channel doesn't exist until the guest dials.
        hosting -> Screen {
            AppTopBar("Peer", onBack = onBack)
            ChatHistory(code, "Waiting peer to join ...")
        }
        else -> Screen {
            AppTopBar(onBack = onBack)
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AppColors.accentLine)
            }
        }
    }
}

/**
 * The conversation's stored message history, with a footer line under it.
 */
@Composable
private fun ChatHistory(code: String, footer: String) {
    val chats = ChatHistoryStore.conversations.collectAsState().value
    val conv = chats.firstOrNull { it.code == code }
    // An unknown code gives an empty list, so only the footer shows.
    val messages = conv?.messages ?: emptyList()
    Column(
        Modifier
            .fillMaxSize()
            .background(ChatColors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keys must be unique within the list, and a duplicate id makes LazyColumn throw.
            items(messages, key = { it.id }) { message ->
                ChatBubble(
                    message.direction,
                    message.text,
                    (message.ts * 1000).toLong(),
                    message.tick,
                )
            }
        }
        Text(
            footer,
            modifier =
                Modifier.fillMaxWidth()
                    .background(AppColors.surface)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            color = AppColors.muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Footer for one-time codes, with the scheduled deletion time when one is known. */
private fun oneTimeFooter(code: String): String {
    val deletionTime = ChatHistoryStore.deletionTime(code)
    if (deletionTime != null) {
        // Only hour and minute in the device locale, so a deletion on another day shows no date.
        val time =
            SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(Date(deletionTime))
        return "This is a one-time code, you can't continue.\nMessages will automatically delete at " + time
    }
    return "This is a one-time code, you can't continue."
}
