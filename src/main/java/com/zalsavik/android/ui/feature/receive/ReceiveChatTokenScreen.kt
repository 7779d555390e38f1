/*
 * Opens a host-side chat session for a five-character token and shows the chat, an error, or a
 * spinner while it loads. A launched effect builds the session once per token using a scope owned
 * by the composition, which is cancelled on dispose. The when block renders from the chat and
 * error state.
 */
package com.zalsavik.android.ui.feature.receive

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.zalsavik.android.core.calls.CallLogger
import com.zalsavik.android.core.chat.ChatSession
import com.zalsavik.android.core.chat.ChatWait
import com.zalsavik.android.core.e2ee.DeviceStore
import com.zalsavik.android.core.potp.PotpCodes
import com.zalsavik.android.core.potp.PotpHost
import com.zalsavik.android.ui.feature.chat.ChatScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

@Composable
fun ReceiveChatTokenScreen(token: String, onHome: () -> Unit) {
    val context = LocalContext.current
    var chat by remember { mutableStateOf<ChatSession?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Shared by the session and CallLogger.watchChat; SupervisorJob keeps one failing child from
    // cancelling the rest.
    val scope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Default) }

    DisposableEffect(Unit) { onDispose { scope.cancel() } }

    LaunchedEffect(token) {
        // Any other length, such as four or six characters, shows the error and creates no
        // session.
        if (token.length != 5) {
            error = "This chat link is not valid."
            return@LaunchedEffect
        }
        try {
            // Uses the active host chat code if present, else the token itself, as the
            // conversation key.
            val caller = PotpHost.state.value.chat?.code ?: token
            val session = ChatSession(
                token = token,
                role = "host",
                conversationKey = caller,
                store = DeviceStore.get(context),
                scope = scope,
                localCode = PotpCodes.ownChatCode(PotpHost.state.value.chat?.code),
            )
            chat = session
            // Hand a pending entry over to the newly opened session.
            ChatWait.pendingEntryId?.let {
                // Cleared first so the same entry is not handed to a later session.
                ChatWait.pendingEntryId = null
                CallLogger.watchChat(scope, session, it)
            }
        } catch (_: Exception) {
            error = "Could not open the chat. Try again in a moment."
        }
    }

    // Local copies allow smart casts. A session wins over an error, and with neither set a spinner
    // shows.
    val c = chat
    val e = error
    when {
        c != null -> ChatScreen(c, onHome)
        e != null -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(e, color = MaterialTheme.colorScheme.error)
        }
        else -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }
}
