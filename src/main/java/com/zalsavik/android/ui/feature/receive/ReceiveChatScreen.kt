/*
 * Requests a chat one-time code when the screen enters composition, then hands a host ChatSession
 * to the shared chat UI. Session and error sit in remembered state, and the view shows the chat
 * once a session exists, otherwise the error text, otherwise a spinner. The coroutine scope passed
 * to the session belongs to this screen.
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.zalsavik.android.core.chat.ChatSession
import com.zalsavik.android.core.e2ee.DeviceStore
import com.zalsavik.android.core.net.ApiClient
import com.zalsavik.android.core.net.OtpKind
import com.zalsavik.android.ui.feature.chat.ChatScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Receive chat: create a chat OTP immediately, then show the shared chat UI,
 * acting as the host.
 */
@Composable
fun ReceiveChatScreen(onHome: () -> Unit) {
    val context = LocalContext.current
    var session by remember { mutableStateOf<ChatSession?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Scope owned by this screen, cancelled when it leaves the composition.
    val scope = remember {
        CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }
    // With the key Unit, recomposition never cancels the scope. Only disposal does, which also
    // stops any work the session launched in it.
    DisposableEffect(Unit) { onDispose { scope.cancel() } }

    LaunchedEffect(Unit) {
        try {
            val otp = ApiClient.createOtp(OtpKind.CHAT)
            // The same OTP value serves as the token, the local code and the conversation key.
            session = ChatSession(
                token = otp.otp,
                role = "host",
                localCode = otp.otp,
                store = DeviceStore.get(context),
                scope = scope,
                conversationKey = otp.otp,
            )
        } catch (e: Exception) {
            // Any exception leaves session null, so the when below shows this message. Nothing
            // here retries.
            error = "Could not create a code. Try again in a moment."
        }
    }

    // The state is copied into locals so the null checks can smart-cast, which delegated state
    // properties do not allow.
    val s = session
    val e = error
    when {
        s != null -> ChatScreen(s, onHome)
        e != null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
            Text(e, color = MaterialTheme.colorScheme.error)
        }
        else -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
    }
}
