/*
 * Runs one-time chats between the app under test and a second device built from the app's core
 * classes in the same process. secondHosts and the guest sessions drive device 2 through
 * ChatSession on its own store and scope. createCode and dial drive the app through its Create and
 * Contact screens. The waits poll the semantics tree or session flows for up to 30 seconds, since
 * both sides go through the backend. Each test then checks what one side sees after the other
 * acts.
 */
package com.zalsavik.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.zalsavik.android.core.Token
import com.zalsavik.android.core.calls.CallLogStore
import com.zalsavik.android.core.chat.ChatHistoryStore
import com.zalsavik.android.core.chat.ChatSession
import com.zalsavik.android.core.chat.ChatState
import com.zalsavik.android.core.chat.StoredMessage
import com.zalsavik.android.core.net.ApiClient
import com.zalsavik.android.core.net.OtpKind
import com.zalsavik.android.core.potp.PotpHost
import com.zalsavik.android.testing.HostRule
import com.zalsavik.android.testing.SecondDevice
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One-time chats: the app under Robolectric is the first device, the app's own core classes the second. */
@RunWith(RobolectricTestRunner::class)
class OneTimeChatTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Lazy, so the second device is built, with the launched activity, only in tests that use it.
     */
    private val device2 = lazy { SecondDevice(compose.activity) }
    private val second by device2

    /**
     * isInitialized is checked first, since reading second here would build a device just to close
     * it.
     */
    @After fun closeSecond() { if (device2.isInitialized()) second.close() }

    private fun start() = compose.mainClock.advanceTimeBy(2_000)

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(30_000, condition)

    private fun dial(code: String) {
        compose.onNodeWithText("Contact").performClick()
        compose.onNodeWithTag("otpInput").performTextInput(code)
        compose.onNodeWithTag("connect").performClick()
    }

    /** Device 2 hosts a one-time chat as ReceiveChatScreen does; its history gets a key of its own. */
    private fun secondHosts(): Pair<String, ChatSession> {
        val code = runBlocking { ApiClient.createOtp(OtpKind.CHAT).otp }
        // Host role with history key "2nd-$code", kept apart from the app's own history for the
        // same code.
        val session = ChatSession(code, "host", "2nd-$code", second.store, second.scope, code)
        second.scope.launch { session.start() }
        return code to session
    }

    /** Starts the app, taps Create and returns the code it shows to share. */
    private fun createCode(): String {
        start()
        compose.onNodeWithText("Create").performClick()
        waitFor("Share this Q-Code")
        // The shared code is read from the text of the "otp" node.
        return compose.onNodeWithTag("otp").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
    }

    @Test
    fun createShowsTheBackendsCodeToShareWithTheTimeLeft() {
        val code = createCode()
        assertTrue(Token.isValid(code))
        // The backend resolves the shown code as a chat code.
        assertEquals(OtpKind.CHAT, runBlocking { ApiClient.resolveOtp(code).kind })
        val left = compose.onAllNodesWithText("Time left to join", substring = true).fetchSemanticsNodes().single()
        val countdown = left.config[SemanticsProperties.Text].joinToString().removePrefix("Time left to join ")
        // The countdown must be m:ss and not yet 0:00; the string doubles as the failure message.
        assertTrue(countdown, Regex("\\d+:\\d\\d").matches(countdown) && countdown != "0:00")
    }

    @Test
    fun dialingChecksTheFormThenResolvesTheCodeAtTheGate() {
        start()
        compose.onNodeWithText("Contact").performClick()
        compose.onNodeWithText("Enter a Q-Code").assertExists()
        compose.onNodeWithTag("otpInput").performTextInput("b-1234")
        // A malformed code keeps Connect disabled before any lookup.
        compose.onNodeWithTag("connect").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Back").performClick()

        dial("Z0000")
        // A well-formed code that does not resolve leads to the Invalid Q-Code page.
        waitFor("Invalid Q-Code")
        compose.onNodeWithText("This code is invalid.").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Enter a Q-Code").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()

        val (code, _) = secondHosts()
        dial(code)
        waitFor("Chat $code")
        // A code hosted by device 2 reaches its chat screen.
        compose.onNodeWithText("Ready to start chatting.").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Back").performClick()

        PotpHost.register(compose.activity)
        waitUntil { PotpHost.state.value.chat != null }
        // Dialling the app's own permanent chat code ends in a dialog, and OK returns to the entry
        // form.
        dial(PotpHost.state.value.chat!!.code)
        waitFor("OK")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Enter a Q-Code").assertExists()
    }

    @Test
    fun hostAndGuestChatEndToEndEncryptedUntilThePeerLeaves() {
        val code = createCode()
        val guest = ChatSession(code, "peer", "2nd-$code", second.store, second.scope)
        second.scope.launch { guest.start() }

        waitFor("Messages are end-to-end encrypted.")
        // The guest must be chatting, encrypted and reporting the host's code as its peer before
        // the host types.
        waitUntil { guest.state.value == ChatState.CHATTING && guest.encrypted.value && guest.peerCode.value == code }
        compose.onNodeWithTag("composer").performTextInput("hello   there")
        // Text in the composer alone makes the guest see the host typing.
        waitUntil { guest.peerTyping.value }
        compose.onNodeWithText("Send").performClick()
        waitFor("✓")
        // The guest receives the run of spaces collapsed to one, and the typing flag is off again.
        waitUntil { guest.messages.value.any { it.direction == "in" && it.text == "hello there" } && !guest.peerTyping.value }
        // One tick once sent, two once the guest has read it.
        waitFor("✓✓")

        runBlocking { guest.setTyping(true) }
        waitFor("typing…")
        runBlocking { guest.send("hi back") }
        waitFor("hi back")
        // Both devices share this process's history store: the UI's own copies are its "out" and "in" ones.
        val stored = ChatHistoryStore.messages(code).map { Triple(it.direction, it.text, it.tick) }
        // The host's stored copy of its message ends with the read tick.
        assertTrue(stored.toString(), Triple("out", "hello there", "read") in stored)
        assertTrue(stored.toString(), stored.any { it.first == "in" && it.second == "hi back" })

        guest.disconnect()
        // Disconnecting the guest shows Peer left on the host.
        waitFor("Peer left")
    }

    @Test
    fun chatsListRowOpensTheStoredThreadAndSwipeDeletesWithUndo() {
        start()
        // Random three-digit suffixes make each run's codes differ.
        val code = "H4" + (100..999).random()
        val now = System.currentTimeMillis() / 1000.0
        CallLogStore.log("chat", "outgoing", code, null, "answered")
        // Two messages a minute apart; the row should summarise the later outgoing one, which is
        // read.
        ChatHistoryStore.append(code, StoredMessage("$code-1", "in", "are you there?", now - 60, "sent", 1))
        ChatHistoryStore.append(code, StoredMessage("$code-2", "out", "on my way", now, "read", 2))
        val incoming = "H5" + (100..999).random()
        CallLogStore.log("chat", "outgoing", incoming, null, "answered")
        ChatHistoryStore.append(incoming, StoredMessage("$incoming-1", "in", "see you", now, "sent", 1))
        val hhmm = { s: Double -> SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date((s * 1000).toLong())) }

        waitFor(code)
        // An outgoing last message gets the "You: " prefix and its read ticks.
        compose.onNodeWithText("You: on my way ✓✓").assertExists()
        // An incoming last message has neither the "You: " prefix nor a tick.
        compose.onNodeWithText("see you").assertExists()
        // The row's time for a message from today is HH:mm.
        assertTrue(compose.onAllNodesWithText(hhmm(now)).fetchSemanticsNodes().isNotEmpty())
        compose.onNodeWithText(code).performClick()
        waitFor("are you there?")
        compose.onNodeWithText("on my way").assertExists()
        // The thread shows its deletion time, expected one hour after the newest message.
        compose.onNodeWithText("Messages will automatically delete at ${hhmm(now + 3600)}", substring = true).assertExists()
        compose.onNodeWithContentDescription("Back").performClick()

        compose.onNodeWithText(code).performTouchInput { swipeLeft() }
        waitFor("Undo")
        // Swiping left hides the row and empties the stored history right away, while Undo is
        // still offered.
        compose.onNodeWithText(code).assertDoesNotExist()
        assertTrue(ChatHistoryStore.messages(code).isEmpty())
        compose.onNodeWithText("Undo").performClick()
        waitFor(code)
        // Undo restores both messages and keeps the chat's call-log entry.
        assertEquals(2, ChatHistoryStore.messages(code).size)
        assertTrue(CallLogStore.entries.value.any { it.code == code && it.kind == "chat" })
    }

    @Test
    fun aDialedChatIsLoggedOutgoingWithThePeersCodeAndLeaveEndsIt() {
        start()
        val (code, peer) = secondHosts()
        dial(code)
        waitFor("Chat $code")
        compose.onNodeWithText("Chat $code").performClick()
        // A lambda, so each use reads the log again as the entry changes.
        val entry = { CallLogStore.entries.value.first { it.code == code } }
        // Dialling logs an outgoing chat marked answered.
        assertEquals(listOf("chat", "outgoing", "answered"), entry().let { listOf(it.kind, it.direction, it.status) })
        // The peer code is not there at first, so it is polled until it matches.
        waitUntil { entry().peerCode == code }

        waitFor("leave")
        compose.onNodeWithText("leave").performClick()
        waitFor("Disconnected")
        // Leaving shows Disconnected locally and moves the host session to PEER_LEFT.
        waitUntil { peer.state.value == ChatState.PEER_LEFT }
    }
}
