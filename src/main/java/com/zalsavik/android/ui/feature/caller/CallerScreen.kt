/*
 * Resolves a scanned Q-Code and, once the user confirms, opens a chat or voice session with its
 * owner. On entry a LaunchedEffect stops at the device's own codes. Otherwise it tries the code as
 * a permanent code and falls back to one-time resolution on a 404. The resolved OtpInfo drives a
 * confirmation view whose start action logs an outgoing call entry and then builds the session.
 * The when block picks the view in a fixed order: open chat, open voice, error, confirmation, then
 * a spinner. All session work runs on a scope owned by the screen and cancelled on dispose.
 */
package com.zalsavik.android.ui.feature.caller

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.zalsavik.android.core.Token
import com.zalsavik.android.core.addressbook.AddressBookStore
import com.zalsavik.android.core.calls.CALL_DIRECTION_OUTGOING
import com.zalsavik.android.core.calls.CALL_KIND_CHAT
import com.zalsavik.android.core.calls.CALL_KIND_VOICE
import com.zalsavik.android.core.calls.CALL_STATUS_ANSWERED
import com.zalsavik.android.core.calls.CALL_STATUS_CANCELLED
import com.zalsavik.android.core.calls.CallLogStore
import com.zalsavik.android.core.calls.CallLogger
import com.zalsavik.android.core.chat.ChatSession
import com.zalsavik.android.core.e2ee.DeviceStore
import com.zalsavik.android.core.net.ApiClient
import com.zalsavik.android.core.net.ApiError
import com.zalsavik.android.core.net.OtpInfo
import com.zalsavik.android.core.net.OtpKind
import com.zalsavik.android.core.net.PotpResolve
import com.zalsavik.android.core.potp.ChatIdentitySeal
import com.zalsavik.android.core.potp.POTP_KIND_VOICE
import com.zalsavik.android.core.potp.PotpCodes
import com.zalsavik.android.core.potp.PotpHost
import com.zalsavik.android.core.voice.VoiceSession
import com.zalsavik.android.ui.components.AppTopBar
import com.zalsavik.android.ui.components.DisplayHeadline
import com.zalsavik.android.ui.components.PillButton
import com.zalsavik.android.ui.components.Screen
import com.zalsavik.android.ui.components.TabularText
import com.zalsavik.android.ui.feature.chat.ChatScreen
import com.zalsavik.android.ui.feature.voice.VoiceScreen
import com.zalsavik.android.ui.theme.AppColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@Composable
fun CallerScreen(otp: String, onHome: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // True when the scanned code resolved as a permanent Q-Code.
    var isPermanent by remember { mutableStateOf(false) }
    // Stays null until resolution succeeds; once set, and while no session or error exists, the
    // confirmation view is shown.
    var info by remember { mutableStateOf<OtpInfo?>(null) }
    var chat by remember { mutableStateOf<ChatSession?>(null) }
    var voice by remember { mutableStateOf<VoiceSession?>(null) }
    // Set by resolution failures and by a failed permanent-code start; because chat and voice are
    // checked first in the when block, it only shows while no session is open.
    var error by remember { mutableStateOf<String?>(null) }
    // True once the scanned Q-Code is one of OUR codes -> show a warning instead of proceeding.
    var ownCode by remember { mutableStateOf(false) }
    // Set by the first tap on start, so a second tap while a permanent code's start request runs
    // neither logs nor starts again.
    var starting by remember { mutableStateOf(false) }
    // SupervisorJob keeps one failing child, such as a start request or a call-log watcher, from
    // cancelling its siblings; Dispatchers.Default runs the launched work off the main thread.
    val scope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Default) }

    // Cancel the screen's scope on dispose so chat/voice resolution and any in-flight launch
    // don't outlive the screen.
    DisposableEffect(Unit) { onDispose { scope.cancel() } }

    LaunchedEffect(otp) {
        // Awaited before PotpHost.state is read, so the ownership check below runs against this
        // device's loaded codes.
        PotpHost.ensure(context)
        // Ownership check against this device's own voice and chat codes.
        val self = PotpHost.state.value
        // On a match no network request is made; info stays null, so the spinner stays behind the
        // warning dialog.
        if (PotpCodes.isOwn(otp, self.voice?.code, self.chat?.code)) {
            ownCode = true
            return@LaunchedEffect
        }
        try {
            // Try the code as a permanent Q-Code first; a 404 means it isn't one, so fall back
            // to ApiClient.resolveOtp.
            val pr = try {
                // The server is queried with Token.clientHash(otp) rather than the raw code.
                ApiClient.potpResolve(Token.clientHash(otp))
            } catch (e: ApiError) {
                // Only a 404 means "not a permanent code"; any other ApiError is rethrown and
                // reaches the outer catch, which turns it into the error view.
                if (e.status == 404) null else throw e
            }
            if (pr != null) {
                // Resolved as a permanent code: starting below goes through
                // ApiClient.potpChatStart / potpVoiceStart.
                isPermanent = true
                // Built locally from the permanent resolve: the kind is VOICE only when pr.kind
                // equals POTP_KIND_VOICE, and every other kind is treated as chat.
                info = OtpInfo(
                    otp,
                    if (pr.kind == POTP_KIND_VOICE) OtpKind.VOICE else OtpKind.CHAT,
                    otp,
                    null,
                    pr.expiresAt,
                )
                // Skips resolveOtp, so a permanent code never goes through one-time resolution.
                return@LaunchedEffect
            }
            // One-time path; the returned ref is used later as the chat session token.
            info = ApiClient.resolveOtp(otp)
        } catch (e: ApiError) {
            error = e.userMessage
        } catch (e: Exception) {
            // Non-API failures get a fixed message; API failures keep the server's userMessage.
            error = "This Q-Code is invalid."
        }
    }

    when {
        // Order matters: an open session takes precedence over an error set afterwards.
        chat != null -> ChatScreen(chat!!, onHome = onHome)
        voice != null -> VoiceScreen(voice!!, onHome = onHome)
        error != null -> {
            Screen {
                AppTopBar(onBack = onBack)
                Spacer(modifier = Modifier.height(40.dp))
                DisplayHeadline("Invalid Q-Code")
                Spacer(modifier = Modifier.height(12.dp))
                Text(error!!, style = MaterialTheme.typography.bodyLarge, color = AppColors.muted)
            }
        }
        info != null -> {
            // Remembered with its keys so recompositions (error/chat/voice states) don't
            // recreate it.
            val onStart: () -> Unit = remember(otp, scope, context) {
                start@{
                    // starting is never cleared, so the start action runs at most once per screen;
                    // after a failure the error view replaces the button.
                    if (starting) return@start
                    starting = true
                    val i = info!!
                    // Address-book label for the dialed code, stored with the call log entry.
                    val label = AddressBookStore.labelFor(otp)
                    if (i.kind == OtpKind.VOICE) {
                        // Logged before any session exists and without a status, so the outcome is
                        // recorded later, either by the watcher or as cancelled on failure.
                        val entryId = CallLogStore.log(CALL_KIND_VOICE, CALL_DIRECTION_OUTGOING, otp, label)
                        if (isPermanent) {
                            // Permanent code: start the call on the server first, then open the
                            // voice session with what it returned.
                            scope.launch {
                                try {
                                    // The server starts the call for this code's client hash; the
                                    // returned link id, secret, ticket and expiry are passed to
                                    // startPeerWith.
                                    val vs = ApiClient.potpVoiceStart(Token.clientHash(otp))
                                    val session = VoiceSession(
                                        context, "peer", DeviceStore.get(context), scope,
                                    )
                                    // Assigned before startPeerWith, so the voice view appears
                                    // while the connection is set up.
                                    voice = session
                                    CallLogger.watchVoice(scope, session, entryId)
                                    session.startPeerWith(vs.voiceLinkId, vs.secret,
                                        vs.peerTicket, vs.expiresAt, otp)
                                } catch (e: Exception) {
                                    // Closes the entry logged above as cancelled, so a failed
                                    // start does not leave it open.
                                    CallLogStore.finish(entryId, CALL_STATUS_CANCELLED, null)
                                    error = "This Q-Code is invalid or already used."
                                }
                            }
                        } else {
                            val session = VoiceSession(context, "peer", DeviceStore.get(context), scope)
                            voice = session
                            CallLogger.watchVoice(scope, session, entryId)
                            // One-time voice code: the session receives the raw code instead of
                            // server-issued credentials.
                            session.startPeer(otp)
                        }
                    } else {
                        // Chat entries are logged as answered up front, flagged permanent when the
                        // code resolved that way.
                        val entryId = CallLogStore.log(
                            CALL_KIND_CHAT, CALL_DIRECTION_OUTGOING, otp, label,
                            CALL_STATUS_ANSWERED, permanent = isPermanent)
                        if (isPermanent) {
                            // Permanent code: seal this device's own chat code into the first body
                            // and start the conversation on the server.
                            scope.launch {
                                try {
                                    // This device's own chat code, passed to ownChatCode; it may
                                    // be null when no chat code is held.
                                    val selfChat = PotpCodes.ownChatCode(
                                        PotpHost.state.value.chat?.code)
                                    // Lets the sealing step resolve codes by client hash through
                                    // the same endpoint used for the initial lookup.
                                    val resolve: suspend (String) -> PotpResolve = { clientHash: String ->
                                        ApiClient.potpResolve(clientHash)
                                    }
                                    // Built before the start request because potpChatStart carries
                                    // this body to the server.
                                    val body = ChatIdentitySeal.sealedBodyFor(
                                        otp, selfChat, resolve,
                                    )
                                    val chatToken = ApiClient.potpChatStart(
                                        Token.clientHash(otp), body,
                                    )
                                    // Uses the token the server returned for this conversation,
                                    // unlike the one-time path below, which uses i.ref.
                                    val session = ChatSession(
                                        chatToken.token, "peer", otp,
                                        DeviceStore.get(context), scope, selfChat,
                                    )
                                    chat = session
                                    CallLogger.watchChat(scope, session, entryId)
                                } catch (e: Exception) {
                                    CallLogStore.finish(entryId, CALL_STATUS_CANCELLED, null)
                                    // Any failure, from sealing, start or session construction,
                                    // gives the same message after the entry is cancelled.
                                    error = "This Q-Code is invalid or already used."
                                }
                            }
                        } else {
                            val selfChat = PotpCodes.ownChatCode(
                                PotpHost.state.value.chat?.code)
                            // i.ref comes from resolveOtp, since one-time codes are only resolved
                            // there.
                            val session = ChatSession(i.ref, "peer", otp, DeviceStore.get(context),
                                scope, selfChat)
                            chat = session
                            CallLogger.watchChat(scope, session, entryId)
                        }
                    }
                }
            }
            ConfirmStart(info!!, onBack = onBack, onStart = onStart)
        }
        else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    }

    if (ownCode) {
        // Drawn on top of whatever the when block shows, usually the spinner; dismissing and
        // pressing OK both call onBack.
        AlertDialog(
            onDismissRequest = onBack,
            confirmButton = { TextButton(onClick = onBack) { Text("OK") } },
            title = { },
            text = { },
            shape = RoundedCornerShape(24.dp),
            containerColor = AppColors.surface,
        )
    }
}

/**
 * Confirmation view: shows the code and a start button whose wording depends on whether the code
 * is for voice or chat.
 */
@Composable
private fun ConfirmStart(info: OtpInfo, onBack: () -> Unit, onStart: () -> Unit) {
    val isVoice = info.kind == OtpKind.VOICE
    Screen {
        AppTopBar(onBack = onBack)
        Spacer(modifier = Modifier.height(40.dp))
        Text(
            "Q-Code",
            style = MaterialTheme.typography.labelLarge,
            color = AppColors.muted,
        )
        Spacer(modifier = Modifier.height(8.dp))
        TabularText(info.otp, size = 40)
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            if (isVoice) "Ready to start a voice call." else "Ready to start chatting.",
            style = MaterialTheme.typography.bodyLarge,
            color = AppColors.muted,
        )
        Spacer(modifier = Modifier.height(32.dp))
        // The test tag gives Compose UI tests a fixed handle on the start button.
        PillButton(
            label = if (isVoice) "Call ${info.otp}" else "Chat ${info.otp}",
            onClick = onStart,
            modifier = Modifier.testTag("startCall"),
        )
    }
}
