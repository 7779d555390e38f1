/*
 * Drives MainActivity under Robolectric as the owner of permanent voice and chat codes, while a
 * SecondDevice built on the activity plays the other party by calling ApiClient, ChatSession and
 * VoiceSession directly. Each test first calls start(), which lets the first screen settle and
 * drops PotpHost's scope so its next ensure() reloads the stored codes. It then gets codes either
 * through the Settings screen (openCodes) or straight from PotpHost.register (registered). The UI
 * is read through the potpCode_<kind> and potpCard_<kind> test tags and polled with waitUntil.
 * closeSecond ends any hosted voice session and closes the second device only if a test built it.
 */
package com.zalsavik.android

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.zalsavik.android.core.Token
import com.zalsavik.android.core.calls.CallLogStore
import com.zalsavik.android.core.chat.ChatHistoryStore
import com.zalsavik.android.core.chat.ChatSession
import com.zalsavik.android.core.chat.ChatState
import com.zalsavik.android.core.chat.StoredMessage
import com.zalsavik.android.core.e2ee.B64Url
import com.zalsavik.android.core.e2ee.DeviceStore
import com.zalsavik.android.core.net.ApiClient
import com.zalsavik.android.core.net.ApiError
import com.zalsavik.android.core.net.PotpEvent
import com.zalsavik.android.core.potp.ChatIdentitySeal
import com.zalsavik.android.core.potp.PotpHost
import com.zalsavik.android.core.potp.PotpState
import com.zalsavik.android.core.voice.HostVoice
import com.zalsavik.android.core.voice.VoiceSession
import com.zalsavik.android.core.voice.VoiceState
import com.zalsavik.android.testing.HostRule
import com.zalsavik.android.testing.SecondDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Permanent Q-Codes: the app under Robolectric owns them, the app's own core classes are the second device. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PermanentCodesTest {
    /**
     * Order 0 makes HostRule the outer rule, so its setup runs before the compose rule launches
     * MainActivity and its teardown runs after the activity is gone.
     */
    @get:Rule(order = 0) val host = HostRule()
    // Effects run on the main thread as on a phone: App navigates from its PotpHost-event handler.
    @get:Rule(order = 1) val compose = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

    /**
     * Kept as a Lazy rather than only a delegate so closeSecond can ask isInitialized(). Tests
     * that never touch second therefore never construct a SecondDevice.
     */
    private val device2 = lazy { SecondDevice(compose.activity) }
    private val second by device2

    /**
     * Runs even when a test fails midway. The app's hosted voice session is ended first, then the
     * second device is closed.
     */
    @After fun closeSecond() {
        HostVoice.session()?.end("Call ended.")
        if (device2.isInitialized()) second.close()
    }

    /** What the process ending does to PotpHost: its next ensure() loads the stored codes again. */
    private fun restartPotpHost() {
        // getDeclaredField plus isAccessible reaches the private field. get(null) and set(null,
        // null) work only because the field is static, and the safe call tolerates a scope that
        // was never created.
        val f = PotpHost::class.java.getDeclaredField("scope").apply { isAccessible = true }
        (f.get(null) as CoroutineScope?)?.cancel()
        // Cancelling alone would leave the dead scope in the field; nulling it is what makes the
        // next ensure() build a fresh one and reload the codes.
        f.set(null, null)
    }

    /**
     * The 2 s clock advance lets the first screen's timed effects finish before the test acts, as
     * RunApp also does. The restart then makes PotpHost begin from stored codes.
     */
    private fun start() { compose.mainClock.advanceTimeBy(2_000); restartPotpHost() }

    // Idling lets the screens' effects run while a condition reads the second device's state.
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); condition() }

    /**
     * useUnmergedTree finds text inside merged nodes such as buttons. Fetching nodes instead of
     * asserting returns false rather than throwing, so this can sit inside waitUntil.
     * substring=true matches prefixes like "Active, expires at".
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Returns null while the card or its code is not shown; otherwise the node's Text entries
     * joined with ", ". Tests compare it by equality, as in the refresh check where code("chat")
     * must differ from the earlier value.
     */
    private fun code(kind: String) = compose.onAllNodesWithTag("potpCode_$kind").fetchSemanticsNodes()
        .firstOrNull()?.config?.get(SemanticsProperties.Text)?.joinToString()

    /**
     * Both cards carry the same controls ("Refresh", a toggle, "Off"), so the matcher is narrowed
     * to descendants of potpCard_voice or potpCard_chat.
     */
    private fun inCard(kind: String, m: SemanticsMatcher) = m and hasAnyAncestor(hasTestTag("potpCard_$kind"))

    private fun cardShows(kind: String, text: String, substring: Boolean = false) =
        compose.onAllNodes(inCard(kind, hasText(text, substring)), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** A tap on a card's control; the settings column runs past the screen, so through its click action. */
    private fun tap(kind: String, m: SemanticsMatcher) =
        compose.onNode(inCard(kind, m) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Each click is preceded by a wait because the next screen composes through idled effects. The
     * function returns only once both codes are rendered.
     */
    private fun openCodes() {
        compose.onNodeWithText("Settings").performClick()
        waitUntil { shows("Create my codes") }
        compose.onNodeWithText("Create my codes").performClick()
        waitUntil { code("voice") != null && code("chat") != null }
    }

    /**
     * Registers through PotpHost without any UI and returns a snapshot taken after registered
     * turns true. Callers then unwrap chat or voice with !!, relying on both being set by
     * registration.
     */
    private fun registered(): PotpState {
        PotpHost.register(compose.activity)
        waitUntil { PotpHost.state.value.registered }
        return PotpHost.state.value
    }

    /** The caller gate's permanent chat start on the second device, with the calls CallerScreen makes. */
    private fun secondChats(code: String, selfCode: String): ChatSession = runBlocking {
        // Precondition: the owner's code must resolve as a chat code. Only Token.clientHash(code)
        // is ever sent, never the raw code.
        assertEquals("chat", ApiClient.potpResolve(Token.clientHash(code)).kind)
        // The resolver is passed as a lambda so sealing can look up further codes. A null result
        // makes the !! below fail the test.
        val sealed = ChatIdentitySeal.sealedBodyFor(code, selfCode) { ApiClient.potpResolve(it) }
        val token = ApiClient.potpChatStart(Token.clientHash(code), sealed!!).token
        // selfCode becomes the caller code the owner sees, which is why test three waits for
        // shows(callerCode). The session is started at once on the second device's store and
        // scope.
        ChatSession(token, "peer", "2nd-$code", second.store, second.scope, selfCode).also { it.start() }
    }

    @Test
    fun createSwitchExtendAndRefreshCodesThatSurviveARestart() {
        start()
        openCodes()
        val voice = code("voice")!!
        val chat = code("chat")!!
        // Both codes must pass Token.isValid and must differ from each other.
        assertTrue(Token.isValid(voice) && Token.isValid(chat) && voice != chat)
        assertTrue(cardShows("voice", "Active, expires at", true) && cardShows("chat", "Active, expires at", true))

        // Tapping the voice toggle twice must go to "Off" and back to "Active, expires at ...".
        tap("voice", isToggleable())
        waitUntil { cardShows("voice", "Off") }
        tap("voice", isToggleable())
        waitUntil { cardShows("voice", "Active, expires at", true) }
        // Choosing "7 days" changes the chat card's label from an absolute expiry to "Active,
        // expires in 7 days".
        tap("chat", hasText("7 days"))
        waitUntil { cardShows("chat", "Active, expires in 7 days") }

        tap("chat", hasText("Refresh"))
        // Refresh is done once the chat card shows a non-null code different from the one read at
        // the start.
        waitUntil { code("chat").let { it != null && it != chat } }
        val renewed = code("chat")!!
        runBlocking {
            assertEquals("chat", ApiClient.potpResolve(Token.clientHash(renewed)).kind)
            // The retired code's hash must now fail with an ApiError whose status is 404, while
            // the renewed one resolves as "chat".
            assertEquals(404, runCatching { ApiClient.potpResolve(Token.clientHash(chat)) }.exceptionOrNull().let { (it as ApiError).status })
        }

        // A process restart is simulated by clearing PotpHost's scope and recreating the activity,
        // then advancing the clock as start() does. Both codes and the 7-day setting must come
        // back unchanged.
        restartPotpHost()
        compose.activityRule.scenario.recreate()
        compose.mainClock.advanceTimeBy(2_000)
        waitUntil { code("chat") == renewed && code("voice") == voice }
        assertTrue(shows("Active, expires in 7 days"))
    }

    @Test
    fun aFailedCallShowsItsErrorAndAForgottenDeviceTokenReturnsToCreate() {
        start()
        openCodes()
        // Kept so the test can check that the failed refresh leaves this code on screen.
        val chat = code("chat")
        // Registering this device again makes the backend forget the app's device token.
        val identity = B64Url.encode(DeviceStore.get(compose.activity).identityKeyPair.publicKey.serialize())
        // Uses the same identity hash and two fresh random codes for the new registration.
        runBlocking { ApiClient.potpRegister(Token.sha256Hex(identity), Token.clientHash(Token.generatePotp()), Token.clientHash(Token.generatePotp())) }
        tap("chat", hasText("Refresh"))
        // The two waits fix the order: first the error appears with the old code still shown, then
        // the screen falls back to "Create my codes" with no chat code.
        waitUntil { shows("Could not update the code.") && code("chat") == chat }
        waitUntil { shows("Create my codes") && code("chat") == null }
    }

    @Test
    fun aSecondDeviceChatsThroughThePermanentChatCode() {
        start()
        // A random callerCode stands in for the second device's own code, so it can be looked for
        // on the ring screen and in the log.
        val own = registered().chat!!.code
        val callerCode = Token.generatePotp()
        val caller = secondChats(own, callerCode)

        waitUntil { shows("Incoming chat.") && shows(callerCode) }
        // The incoming ring must already be in the call log, as an incoming chat carrying the
        // caller's code.
        assertTrue(CallLogStore.entries.value.any { it.kind == "chat" && it.direction == "incoming" && it.code == callerCode })
        compose.onNodeWithTag("acceptChat").performClick()
        // The caller must be CHATTING and encrypted before it sends; otherwise the message would
        // not be expected to reach the owner's screen.
        waitUntil { caller.state.value == ChatState.CHATTING && caller.encrypted.value }
        runBlocking { caller.send("hello owner") }
        waitUntil { shows("hello owner") }
        compose.onNodeWithTag("composer").performTextInput("hi caller")
        compose.onNodeWithText("Send").performClick()
        // The owner's reply must arrive on the caller's side as an incoming ("in") message.
        waitUntil { caller.messages.value.any { it.direction == "in" && it.text == "hi caller" } }
    }

    @Test
    fun aSecondDeviceCallsThroughThePermanentVoiceCode() {
        start()
        // Granted before the call is accepted; VoiceCallTest shows that without it the accepted
        // call ends.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val own = registered().voice!!.code
        val callerCode = Token.generatePotp()
        // potpVoiceStart on the owner's code hash returns the link id, secret, peer ticket and
        // expiry that the second device joins with.
        val offer = runBlocking {
            assertEquals("voice", ApiClient.potpResolve(Token.clientHash(own)).kind)
            ApiClient.potpVoiceStart(Token.clientHash(own))
        }
        // voiceCodeOverride sets the code the host's ring shows, which is callerCode here.
        val call = VoiceSession(compose.activity, "peer", second.store, second.scope).apply { voiceCodeOverride = callerCode }
        call.startPeerWith(offer.voiceLinkId, offer.secret, offer.peerTicket, offer.expiresAt, own)

        waitUntil { shows("Incoming voice call") && shows(callerCode) }
        assertTrue(CallLogStore.entries.value.any { it.kind == "voice" && it.direction == "incoming" && it.code == callerCode })
        compose.onNodeWithText("Accept").performClick()
        // Both the second device's session and the app's HostVoice session must reach CONNECTED.
        waitUntil { call.view.value.state == VoiceState.CONNECTED && HostVoice.session()?.view?.value?.state == VoiceState.CONNECTED }
    }

    @Test
    fun theHostingConversationWaitsForThePeerThenOpensTheChatDirectly() {
        start()
        val own = registered().chat!!.code
        // A permanent outgoing entry on the app's own chat code, plus one stored message, give the
        // calls list a row to open a conversation with history.
        CallLogStore.log("chat", "outgoing", own, null, "answered", permanent = true)
        ChatHistoryStore.append(own, StoredMessage("$own-1", "in", "see you later", System.currentTimeMillis() / 1000.0, "read", 1))
        waitUntil { shows(own) }
        compose.onNodeWithText(own).performClick()
        // Opening the row shows the stored history and waits for the peer instead of starting a
        // chat.
        waitUntil { shows("see you later") && shows("Waiting peer to join ...") }

        secondChats(own, Token.generatePotp())
        waitUntil { compose.onAllNodesWithTag("composer").fetchSemanticsNodes().isNotEmpty() }
        // When the peer joins, the chat opens directly with the composer, and no accept step is
        // shown.
        compose.onNodeWithTag("acceptChat").assertDoesNotExist()
        assertTrue(shows("see you later"))
    }

    @Test
    fun theJoiningConversationStartsThePermanentChatItself() {
        start()
        val own = registered().chat!!.code
        // The second device registers with its own identity key and two fresh codes. The returned
        // deviceToken lets the test read that device's inbox.
        val key = B64Url.encode(second.store.identityKeyPair.publicKey.serialize())
        val (voice, chat) = Token.generatePotp() to Token.generatePotp()
        val token = runBlocking { ApiClient.potpRegister(Token.sha256Hex(key), Token.clientHash(voice), Token.clientHash(chat), key).deviceToken }
        // The logged row uses the second device's chat code, so tapping it makes the app start a
        // permanent chat toward that code.
        CallLogStore.log("chat", "outgoing", chat, null, "answered", permanent = true)
        waitUntil { shows(chat) }
        compose.onNodeWithText(chat).performClick()

        var offer: PotpEvent? = null
        // Polls the second device's inbox inside waitUntil; the captured var carries the first
        // event out of the lambda.
        waitUntil { offer = runBlocking { ApiClient.potpInbox(token).events.firstOrNull() }; offer != null }
        val p = offer!!.payload
        // Opening the sealed payload with the second device's private key and codes must reveal
        // the app's own chat code as the caller.
        assertEquals(own, ChatIdentitySeal.openCallerCode(p.sealed, second.store.identityKeyPair.privateKey, voice, chat))
        // The second device joins in the "host" role with the token from the event. Its message
        // must then appear in the app's chat.
        val owner = ChatSession(p.token!!, "host", "2nd-$chat", second.store, second.scope, chat).also { runBlocking { it.start() } }
        waitUntil { owner.state.value == ChatState.CHATTING && owner.encrypted.value }
        runBlocking { owner.send("from the code owner") }
        waitUntil { shows("from the code owner") }
    }
}
