/*
 * Runs voice calls between MainActivity, driven through its UI, and VoiceSessions on a
 * SecondDevice's store and scope. Those sessions are built by device2 and tracked so stop() can
 * end them. Before each test the microphone permission is granted and the clock is advanced 2 s.
 * Every wait goes through waitFor, which idles the main looper before each check. hostFromCallsTab
 * and dial walk the Calls tab to host or dial a code, and callerRingsHost makes the second device
 * join and waits for the ring. Tests then check screen text and both sides' VoiceState.
 */
package com.zalsavik.android

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zalsavik.android.core.Token
import com.zalsavik.android.core.addressbook.AddressBookStore
import com.zalsavik.android.core.calls.CallLogStore
import com.zalsavik.android.core.net.ApiClient
import com.zalsavik.android.core.net.OtpKind
import com.zalsavik.android.core.potp.PotpHost
import com.zalsavik.android.core.voice.HostVoice
import com.zalsavik.android.core.voice.VoiceSession
import com.zalsavik.android.core.voice.VoiceState
import com.zalsavik.android.testing.HostRule
import com.zalsavik.android.testing.SecondDevice
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Voice calls between this app (driven through its UI) and a second device (the app's own VoiceSession). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class VoiceCallTest {
    /**
     * Order 0 puts HostRule outside the compose rule, so it wraps the activity's whole lifetime.
     */
    @get:Rule(order = 0) val host = HostRule()
    // Effects run on the main thread as on a phone (the default test dispatcher would run App's PotpHost-event handler,
    // navigation included, on the poll's worker thread).
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * The same application context backs the permission shadow, the SecondDevice and every
     * second-device VoiceSession.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val other by lazy { SecondDevice(app) }
    /**
     * Every session device2 creates is recorded so stop() ends it even when a test fails before
     * hanging up.
     */
    private val sessions = mutableListOf<VoiceSession>()

    /**
     * Grants the microphone for every test. withoutTheMicrophoneTheCallEnds revokes it again in
     * its own body.
     */
    @Before fun start() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.mainClock.advanceTimeBy(2_000)
    }

    /**
     * Ends the second-device sessions and any session the app hosts, then closes other.
     */
    @After fun stop() {
        (sessions + listOfNotNull(HostVoice.session())).forEach { it.end("Call ended.") }
        other.close()
    }

    /**
     * A "peer" session joins a code and a "host" session hosts one. code, for example "V4821",
     * overrides the code the session presents, which is the text the app's ring screen shows.
     */
    private fun device2(role: String, code: String? = null) =
        VoiceSession(app, role, other.store, other.scope).also { it.voiceCodeOverride = code; sessions += it }

    /** Waits with the main looper running, as a phone's would (the sessions' frames are handled on it). */
    private fun waitFor(millis: Long = 10_000, condition: () -> Boolean) =
        compose.waitUntil(millis) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    /**
     * Succeeds as soon as any node carries the exact text, default timeout 10 s.
     */
    private fun waitText(text: String, millis: Long = 10_000) =
        waitFor(millis) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun has(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    /**
     * Returns "" when no node has the tag or the node has no Text. This is why
     * Token.isValid(textOf("voiceOtp")) stays false until a code is rendered.
     */
    private fun textOf(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes()
        .firstOrNull()?.config?.getOrElse(SemanticsProperties.Text) { emptyList() }?.joinToString("").orEmpty()
    /**
     * Waits for the home control and leaves the call screen, so the banner tests can act on a call
     * from another screen.
     */
    private fun home() {
        waitFor { has("voiceHome") }
        compose.onNodeWithTag("voiceHome").performClick()
    }
    /**
     * Four digits behind "V", for example "V1000" to "V9999". Used only as caller labels and
     * contact codes, never checked with Token.isValid.
     */
    private fun newCode() = "V" + (1000..9999).random()

    /**
     * Waits for the brand_calls tag, so callers act only once the tab is composed.
     */
    private fun callsTab() {
        compose.onNodeWithText("Calls").performClick()
        waitFor { has("brand_calls") }
    }

    /** Calls tab, Create: the code the host shares. */
    private fun hostFromCallsTab(): String {
        // Returns only after the shown code passes Token.isValid, and asserts the share prompt is
        // present.
        callsTab()
        compose.onNodeWithText("Create").performClick()
        waitFor { Token.isValid(textOf("voiceOtp")) }
        compose.onNodeWithText("Share this Q-Code").assertExists()
        return textOf("voiceOtp")
    }

    /** Calls tab, Contact, "Enter a Q-Code", then the caller gate's "Call <code>". */
    private fun dial(code: String) {
        // Waiting for an enabled connect button confirms the typed code was accepted. The gate
        // then offers "Call <code>", which places the call.
        callsTab()
        compose.onNodeWithText("Contact").performClick()
        waitFor { has("otpInput") }
        compose.onNodeWithText("Enter a Q-Code").assertExists()
        compose.onNodeWithTag("otpInput").performTextInput(code)
        waitFor { compose.onAllNodes(hasTestTag("connect") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("connect").performClick()
        waitText("Call $code")
        compose.onNodeWithText("Call $code").performClick()
    }

    /**
     * Waits for both the ring title and the caller's code, then returns the peer so tests can
     * check its state.
     */
    private fun callerRingsHost(code: String, caller: String): VoiceSession {
        val peer = device2("peer", caller)
        peer.startPeer(code)
        waitText("Incoming voice call")
        waitText(caller)
        return peer
    }

    @Test
    fun hostingFromTheCallsTabSharesALiveVoiceCode() {
        val code = hostFromCallsTab()
        // Right after hosting, the app's session waits for a caller, and the shared code resolves
        // as a VOICE code.
        assertEquals(VoiceState.WAITING, HostVoice.session()!!.view.value.state)
        assertEquals(OtpKind.VOICE, runBlocking { ApiClient.resolveOtp(code) }.kind)
    }

    @Test
    fun aJoiningCallerRingsTheHostWithItsCodeAndContactLabel() {
        val code = hostFromCallsTab()
        val caller = newCode()
        // The contact entry pairs a label with the caller's code. The ring must show that label,
        // and the peer must be CONNECTING with hostPresent set before anyone accepts.
        AddressBookStore.add("Ada $caller", caller, "voice")
        val peer = callerRingsHost(code, caller)
        compose.onNodeWithText("Ada $caller").assertExists()
        assertEquals(VoiceState.INCOMING, HostVoice.session()!!.view.value.state)
        assertEquals(VoiceState.CONNECTING, peer.view.value.state)
        assertTrue(peer.view.value.hostPresent)
    }

    @Test
    fun theCallerSeesNotOpenedUntilTheHostIsThereThenCalling() {
        // The code is registered under a random device id that this app does not run, so dialing
        // it first shows "Application not opened".
        val code = Token.generatePotp()
        val reg = runBlocking {
            ApiClient.potpRegister(UUID.randomUUID().toString(), Token.clientHash(code), Token.clientHash(newCode()))
        }
        dial(code)
        waitText("Application not opened")
        // single() requires exactly one event in that registration's inbox, the voice offer
        // created by the dial.
        val offer = runBlocking { ApiClient.potpInbox(reg.deviceToken) }.events.single().payload
        val callee = device2("host")
        // Once a host starts from that offer, the caller's screen switches to "Calling…" and the
        // host side rings.
        callee.startHostWith(offer.voiceLinkId!!, offer.hostTicket!!, offer.secret!!, offer.expiresAt!!, code)
        waitText("Calling…")
        waitFor { callee.view.value.state == VoiceState.INCOMING }
    }

    @Test
    fun declineEndsBothSides() {
        val peer = callerRingsHost(hostFromCallsTab(), newCode())
        // Declining on the app must show the reason locally and end the peer's session.
        compose.onNodeWithText("Decline").performClick()
        waitText("Call declined.")
        waitFor { peer.view.value.state == VoiceState.ENDED }
    }

    @Test
    fun acceptedCallConnectsEncryptedWithTimerMuteSpeakerAndHangUp() {
        val peer = callerRingsHost(hostFromCallsTab(), newCode())
        compose.onNodeWithText("Accept").performClick()
        waitText("End-to-end encrypted")
        waitFor { peer.view.value.state == VoiceState.CONNECTED }
        // The timer must move past "00:00" within 5 s of connecting.
        waitFor(5_000) { textOf("voiceTimer") != "00:00" }
        compose.onNodeWithContentDescription("Mute").performClick()
        compose.onNodeWithContentDescription("Speaker").performClick()
        val view = HostVoice.session()!!.view
        // Tapping Mute and Speaker must set muted and speakerOn in the hosted session's view.
        waitFor { view.value.muted && view.value.speakerOn }
        compose.onNodeWithContentDescription("End").performClick()
        waitText("Call ended")
        waitFor { peer.view.value.state == VoiceState.ENDED }
    }

    @Test
    fun withoutTheMicrophoneTheCallEnds() {
        // Revokes the grant made by start(), so accepting cannot use the microphone.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val peer = callerRingsHost(hostFromCallsTab(), newCode())
        compose.onNodeWithText("Accept").performClick()
        waitText("Microphone access is required to take calls.")
        waitFor { peer.view.value.state == VoiceState.ENDED }
    }

    @Test
    fun callLogListsTheAnsweredOutgoingCallAndTheDeclinedPermanentCodeCall() {
        // Registers only when an earlier step has not already done so, then waits for a permanent
        // voice code.
        if (!PotpHost.state.value.registered) PotpHost.register(app)
        waitFor { PotpHost.state.value.voice != null }
        val callee = device2("host")
        callee.startHost()
        waitFor { callee.view.value.state == VoiceState.WAITING }
        // The second device hosts and the app dials its code, giving an outgoing call.
        val code = callee.view.value.otp!!
        dial(code)
        waitText("Calling…")
        waitFor { callee.view.value.state == VoiceState.INCOMING }
        callee.accept()
        waitText("End-to-end encrypted")
        // Real time passes for over a second while connected, so the logged duration can satisfy
        // the check of at least 1 second.
        Thread.sleep(1_100)
        compose.onNodeWithContentDescription("End").performClick()
        // A non-null duration marks the outgoing entry as ended and logged.
        waitFor { CallLogStore.entries.value.first { it.code == code }.durationSeconds != null }
        val outgoing = CallLogStore.entries.value.first { it.code == code }
        assertEquals("answered", outgoing.status)
        assertTrue(outgoing.durationSeconds!! >= 1)

        val caller = newCode()
        // The second device starts a call on the app's permanent voice code through its hash,
        // joining with the caller label, and the app declines it.
        val start = runBlocking { ApiClient.potpVoiceStart(Token.clientHash(PotpHost.state.value.voice!!.code)) }
        device2("peer", caller).startPeerWith(start.voiceLinkId, start.secret, start.peerTicket, start.expiresAt, caller)
        waitText(caller, 15_000)
        compose.onNodeWithText("Decline").performClick()
        waitText("Call declined.")
        home()
        callsTab()
        // The log shows answered outgoing calls as "↗ <seconds>s" and declined incoming ones as "↙
        // Declined", each with its code.
        waitText("↗ ${outgoing.durationSeconds}s")
        compose.onNodeWithText(code).assertExists()
        waitText("↙ Declined")
        compose.onNodeWithText(caller).assertExists()
        // The declined call's entry is found by peerCode and must be incoming.
        assertEquals("incoming", CallLogStore.entries.value.first { it.peerCode == caller }.direction)
    }

    @Test
    fun theBannerReturnsCancelsAcceptsAndDeclinesTheHostsCallFromOtherScreens() {
        val code = hostFromCallsTab()
        home()
        // With a hosted code waiting, other screens show a banner whose Return goes back to the
        // code screen.
        waitText("Waiting for someone to join")
        compose.onNodeWithText("Return").performClick()
        waitFor { has("voiceOtp") }
        home()
        val caller = newCode()
        val peer = device2("peer", caller)
        peer.startPeer(code)
        // The ring banner shows the caller's code. Accepting from it must connect the peer, and
        // Return then opens the encrypted call screen.
        waitText("Incoming call · $caller")
        compose.onNodeWithText("Accept").performClick()
        waitText("Voice call in progress")
        waitFor { peer.view.value.state == VoiceState.CONNECTED }
        compose.onNodeWithText("Return").performClick()
        waitText("End-to-end encrypted")
        compose.onNodeWithContentDescription("End").performClick()
        home()

        hostFromCallsTab()
        home()
        waitText("Waiting for someone to join")
        // Cancelling from the banner removes it and ends the hosted session with "Link
        // cancelled.".
        compose.onNodeWithText("Cancel").performClick()
        waitFor { compose.onAllNodesWithText("Waiting for someone to join").fetchSemanticsNodes().isEmpty() }
        assertEquals("Link cancelled.", HostVoice.session()!!.view.value.endReason)

        val third = hostFromCallsTab()
        home()
        // A new peer session reuses the same caller label for a third hosted code. Declining from
        // the banner must end that peer and remove the banner.
        val declined = device2("peer", caller)
        declined.startPeer(third)
        waitText("Incoming call · $caller")
        compose.onNodeWithText("Decline").performClick()
        waitFor { declined.view.value.state == VoiceState.ENDED }
        waitFor { compose.onAllNodesWithText("Incoming call · $caller").fetchSemanticsNodes().isEmpty() }
    }
}
