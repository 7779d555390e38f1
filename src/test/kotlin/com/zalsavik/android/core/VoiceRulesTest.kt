/*
 * Checks the voice-call rules: the handshake between PeerHandshake and HostHandshake, TURN
 * credentials from CoturnCredentials and TurnProfile, the call-log status of unanswered calls, and
 * the timer text. The handshake runs in a fixed order, createJoin, fromJoin, accept, receiveMsg2,
 * then the two confirmations, which pair() plays through once. The call-log test drives a
 * VoiceSession on a SecondDevice and watches it with CallLogger.
 */
package com.zalsavik.android.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.zalsavik.android.core.calls.CallLogStore
import com.zalsavik.android.core.calls.CallLogger
import com.zalsavik.android.core.e2ee.B64Url
import com.zalsavik.android.core.voice.CoturnAuthMode
import com.zalsavik.android.core.voice.CoturnCredentials
import com.zalsavik.android.core.voice.HandshakeContext
import com.zalsavik.android.core.voice.HandshakeError
import com.zalsavik.android.core.voice.HostHandshake
import com.zalsavik.android.core.voice.PeerHandshake
import com.zalsavik.android.core.voice.TurnProfile
import com.zalsavik.android.core.voice.TurnProvider
import com.zalsavik.android.core.voice.VoiceSession
import com.zalsavik.android.testing.HostRule
import com.zalsavik.android.testing.SecondDevice
import com.zalsavik.android.ui.feature.voice.formatElapsed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.signal.libsignal.protocol.ecc.ECKeyPair

/** The rules voice calls rest on: the Noise handshake, TURN credentials, call-log outcomes, the call timer. */
@RunWith(RobolectricTestRunner::class)
class VoiceRulesTest {
    @get:Rule val host = HostRule()

    private val secret = ByteArray(32) { it.toByte() }
    /**
     * Both sides must build the same context; changing either field fails the proof.
     */
    private val ctx = HandshakeContext("link-1", 1_900_000_000)
    private val none = ByteArray(0)

    /**
     * Passes only if step throws HandshakeError; any other exception propagates, and a step that
     * returns fails with "accepted".
     */
    private fun refused(step: () -> Unit) {
        try { step() } catch (_: HandshakeError) { return }
        throw AssertionError("accepted")
    }

    /**
     * Adds one to the decoded byte at position at, wrapping through toByte, and re-encodes.
     */
    private fun flip(b64: String, at: Int) = B64Url.decode(b64).also { it[at] = (it[at] + 1).toByte() }.let(B64Url::encode)

    /**
     * After this both sides hold send and receive ciphers and the same transcript hash.
     */
    private fun pair(): Pair<HostHandshake, PeerHandshake> {
        val (peer, join) = PeerHandshake.createJoin(secret, ctx)
        val host = HostHandshake.fromJoin(secret, ctx, join)
        peer.receiveMsg2(host.accept())
        return host to peer
    }

    @Test
    fun bothSidesDeriveMatchingCiphersAndConfirmEachOthersIdentity() {
        val (host, peer) = pair()
        assertArrayEquals(host.transcriptHash, peer.transcriptHash)
        val hostId = ECKeyPair.generate()
        val peerId = ECKeyPair.generate()
        // The peer's confirmation carries its code, which the host's check returns; the host's
        // confirmation here carries none.
        assertEquals("K1234", host.verifyPeerConfirmation(peer.buildConfirmation(7, peerId.privateKey, peerId.publicKey, "K1234")))
        peer.verifyHostConfirmation(host.buildConfirmation(8, hostId.privateKey, hostId.publicKey, null))
        // For each direction, what one side encrypts with empty associated data the other decrypts
        // to the same text.
        for ((send, recv) in listOf(host.cipherSend!! to peer.cipherRecv!!, peer.cipherSend!! to host.cipherRecv!!)) {
            assertEquals("offer", String(recv.decryptWithAd(none, send.encryptWithAd(none, "offer".toByteArray()))))
        }
    }

    @Test
    fun aWrongSecretOrContextOrAnAlteredJoinFailsTheProof() {
        val (_, join) = PeerHandshake.createJoin(secret, ctx)
        refused { HostHandshake.fromJoin(ByteArray(32), ctx, join) }
        refused { HostHandshake.fromJoin(secret, ctx.copy(voiceLinkId = "link-2"), join) }
        // Moving the expiry by one second is enough to fail the proof.
        refused { HostHandshake.fromJoin(secret, ctx.copy(expiresAt = ctx.expiresAt + 1), join) }
        refused { HostHandshake.fromJoin(secret, ctx, join.copy(msg1 = flip(join.msg1, 40))) }
        refused { HostHandshake.fromJoin(secret, ctx, join.copy(nonce = flip(join.nonce, 0))) }
        // The untouched join still passes, so each refusal above comes from its change alone.
        HostHandshake.fromJoin(secret, ctx, join)
    }

    @Test
    fun tamperedReplyAndConfirmationsAreRefused() {
        val (peer, join) = PeerHandshake.createJoin(secret, ctx)
        val host = HostHandshake.fromJoin(secret, ctx, join)
        val msg2 = host.accept()
        // A host accepts once; a second accept is refused.
        refused { host.accept() }
        refused { peer.receiveMsg2(flip(msg2, 40)) }
        // A new pair, so the second tampered reply goes to a peer that has not yet taken a reply.
        val (peer2, join2) = PeerHandshake.createJoin(secret, ctx)
        val host2 = HostHandshake.fromJoin(secret, ctx, join2)
        refused { peer2.receiveMsg2(flip(host2.accept(), 3)) }

        val (h, p) = pair()
        val id = ECKeyPair.generate()
        val stranger = ECKeyPair.generate()
        val conf = p.buildConfirmation(7, id.privateKey, id.publicKey, "K1234")
        refused { h.verifyPeerConfirmation(flip(conf, 5)) }
        // Signing with a stranger's private key while presenting id's public key fails
        // verification.
        refused { h.verifyPeerConfirmation(p.buildConfirmation(7, stranger.privateKey, id.publicKey, "K1234")) }
        refused { p.verifyHostConfirmation(h.buildConfirmation(8, stranger.privateKey, id.publicKey, null)) }
    }

    @Test
    fun coturnCredentialsAreMintedFromTheSharedSecretOrGivenStatically() {
        // Secret mode at clock 1000: whitespace is trimmed, the stun URL dropped, and the username
        // is the expiry 4600 (1000 + 3600) with a fixed suffix.
        val secretCreds = CoturnCredentials.build(listOf(" turn:relay.example:3478 ", "stun:relay.example"), "secret", "s3cret", "", "", 1000)!!
        assertEquals(listOf("turn:relay.example:3478"), secretCreds.urls)
        assertEquals("4600:zalsavik", secretCreds.username)
        assertEquals("5TcSGox64aQ/aLhnUsnDzFXQm9w=", secretCreds.credential)
        assertEquals(4600.0, secretCreds.expiresAt, 0.0)
        val static = CoturnCredentials.build(listOf("turns:relay.example:5349"), "static", "", "user", "pw", 1000)!!
        assertEquals(listOf("user", "pw"), listOf(static.username, static.credential))
        // With only a stun URL no TURN URL remains, so no credentials are built.
        assertNull(CoturnCredentials.build(listOf("stun:relay.example"), "secret", "s3cret", "", "", 1000))
        // Secret mode without a secret, and static mode without a password, both give null.
        assertNull(CoturnCredentials.build(listOf("turn:relay.example"), "secret", "", "", "", 1000))
        assertNull(CoturnCredentials.build(listOf("turn:relay.example"), "static", "s3cret", "user", "", 1000))
    }

    @Test
    fun turnProfileMintsFromItsCoturnFieldsAndSendsCloudflareKeysOnlyWhenComplete() {
        // URLs may be split by newlines or commas; the stun entry is dropped, and the same secret
        // and clock give the same credential as above.
        val coturn = TurnProfile(provider = TurnProvider.Coturn, coturnUrls = "turn:a.example:3478\nstun:b.example, turns:c.example:5349", coturnSharedSecret = "s3cret")
        val minted = coturn.localCoturnCredentials(1000)!!
        assertEquals(listOf("turn:a.example:3478", "turns:c.example:5349"), minted.urls)
        assertEquals("5TcSGox64aQ/aLhnUsnDzFXQm9w=", minted.credential)
        val static = coturn.copy(coturnAuthMode = CoturnAuthMode.Static, coturnUsername = " user ", coturnPassword = "pw")
        assertEquals("user", static.localCoturnCredentials(1000)!!.username)
        assertNull(coturn.copy(coturnUrls = "").localCoturnCredentials(1000))
        // Both Cloudflare fields are trimmed, and the body is built only when both are present.
        assertEquals(mapOf("provider" to "cloudflare", "keyId" to "k", "apiToken" to "t"), TurnProfile(cloudflareKeyId = " k ", cloudflareApiToken = "t ").cloudflareBody())
        assertNull(TurnProfile(cloudflareKeyId = "k").cloudflareBody())
    }

    @Test
    fun anUnansweredCallIsLoggedAsDeclinedMissedOrCancelledByHowItEnded() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val device = SecondDevice(app, "rules_device")
        // Unconfined runs the watcher inline, so the log entry is updated by the time end returns
        // and can be checked at once.
        val now = CoroutineScope(Dispatchers.Unconfined)
        // Each end reason maps to a status: declined to declined, the host leaving to missed, a
        // plain end to cancelled.
        for ((reason, outcome) in listOf("Call declined." to "declined", "Call ended. (host left)" to "missed", "Call ended." to "cancelled")) {
            val session = VoiceSession(app, "peer", device.store, device.scope)
            val id = CallLogStore.log("voice", "outgoing", "R" + (1000..9999).random(), null)
            CallLogger.watchVoice(now, session, id)
            session.end(reason)
            val entry = CallLogStore.entries.value.first { it.id == id }
            assertEquals(reason, outcome, entry.status)
            // A call that was never answered records no duration.
            assertNull(entry.durationSeconds)
        }
        device.close()
    }

    @Test
    fun theCallTimerShowsWholeMinutesAndSeconds() {
        // 125,400 ms is 2 minutes 5.4 seconds; the part second is dropped.
        assertEquals("02:05", formatElapsed(125_400))
        // Minutes do not roll over into hours: one hour shows as 60:00.
        assertEquals("60:00", formatElapsed(3_600_000))
        // A negative elapsed time shows as 00:00.
        assertEquals("00:00", formatElapsed(-1_500))
    }
}
