/*
 * Checks the rules one-time chats rest on, from the pure helpers (envelope and inner-payload
 * parsing, safety numbers, tokens, titles, chat rows) to the stores and a two-sided encrypted
 * exchange over the loopback backend. The history and call-log stores are shared across tests, so
 * each test that writes to them uses freshly drawn codes to avoid seeing another test's entries.
 * Timestamps are Unix seconds as doubles, taken once per test instance from the system clock.
 */
package com.zalsavik.android.core

import androidx.test.core.app.ApplicationProvider
import com.zalsavik.android.core.calls.CallEntry
import com.zalsavik.android.core.calls.CallLogStore
import com.zalsavik.android.core.chat.ChatHistoryStore
import com.zalsavik.android.core.chat.ChatSettings
import com.zalsavik.android.core.chat.StoredConversation
import com.zalsavik.android.core.chat.StoredMessage
import com.zalsavik.android.core.e2ee.ApiE2eeTransport
import com.zalsavik.android.core.e2ee.Decrypted
import com.zalsavik.android.core.e2ee.E2eeConversation
import com.zalsavik.android.core.e2ee.E2eeStatus
import com.zalsavik.android.core.e2ee.Envelope
import com.zalsavik.android.core.e2ee.InnerCodec
import com.zalsavik.android.core.e2ee.InnerPayload
import com.zalsavik.android.core.e2ee.SafetyNumber
import com.zalsavik.android.core.e2ee.SignalStore
import com.zalsavik.android.core.e2ee.WireEnvelope
import com.zalsavik.android.core.net.ApiClient
import com.zalsavik.android.core.storage.SecureStore
import com.zalsavik.android.testing.HostRule
import com.zalsavik.android.ui.feature.chats.buildChatRows
import com.zalsavik.android.ui.feature.history.historyTitle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules one-time chats rest on. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    @get:Rule val host = HostRule()

    private val now = System.currentTimeMillis() / 1000.0
    private fun msg(text: String, ts: Double) = StoredMessage(text, "in", text, ts, "sent")
    private fun texts(code: String) = ChatHistoryStore.messages(code).map { it.text }
    /**
     * A letter plus four random digits, e.g. 'V' gives something like "V4821", so each run writes
     * to conversations no earlier test has touched.
     */
    private fun unique(letter: Char) = letter + (1000..9999).random().toString()

    @Test
    fun envelopeParseTakesOnlyVersion1MessagesOfKnownCipherTypes() {
        // A valid baseline; each case below changes one field through copy, so a rejection can
        // only come from that field.
        val good = WireEnvelope(1, "msg", "ab12", 7, 3, "Ym9keQ")
        assertEquals(good, Envelope.parse(Envelope.serialize(good)))
        // The baseline and its copy with c = 1 both round-trip, while c = 2 below is rejected:
        // only some cipher-type values are accepted.
        assertEquals(good.copy(c = 1), Envelope.parse(Envelope.serialize(good.copy(c = 1))))
        // Another version, another type, an unknown cipher type, an empty id and an empty body
        // must each parse to null; toString names the failing case.
        for (bad in listOf(good.copy(v = 2), good.copy(t = "ack"), good.copy(c = 2), good.copy(id = ""), good.copy(b = ""))) {
            assertNull(bad.toString(), Envelope.parse(Envelope.serialize(bad)))
        }
        assertNull(Envelope.parse("not json"))
        assertNull(Envelope.parse("""{"v":1,"t":"msg","id":"a","s":1,"c":1}"""))
        // Swaps the closing brace for an extra key: parse rejects unknown keys, unlike
        // InnerCodec.decode in the next test, which ignores them.
        assertNull(Envelope.parse(Envelope.serialize(good).dropLast(1) + ""","x":1}"""))
        assertEquals(32, Envelope.randomId().length)
    }

    @Test
    fun innerCodecRoundTripsEachKindAndRejectsUnknownOrIncompleteOnes() {
        for (p in listOf(InnerPayload.Text("hi"), InnerPayload.Media("data:", "image/png", "a.png", "image"), InnerPayload.Sync("K4821"), InnerPayload.Sync())) {
            assertEquals(p, InnerCodec.decode(InnerCodec.encode(p)))
        }
        // Pins the exact bytes of a text payload, so key names and key order are part of what the
        // other side must read.
        assertEquals("""{"t":"text","x":"hi"}""", InnerCodec.encode(InnerPayload.Text("hi")).decodeToString())
        assertEquals(InnerPayload.Text("hi"), InnerCodec.decode("""{"t":"text","x":"hi","extra":1}""".toByteArray()))
        assertNull(InnerCodec.decode("""{"t":"poll","x":"hi"}""".toByteArray()))
        // Media without the filename and kind that the full constructor takes is incomplete and
        // decodes to null.
        assertNull(InnerCodec.decode("""{"t":"media","x":"d","m":"image/png"}""".toByteArray()))
        assertNull(InnerCodec.decode("garbage".toByteArray()))
    }

    @Test
    fun safetyNumberIsTheSameFromBothSidesAndThirtyDigitsInSixGroups() {
        val a = ByteArray(33) { it.toByte() }
        val b = ByteArray(33) { (200 - it).toByte() }
        val n = SafetyNumber.compute(a, b)
        // Swapping the arguments gives the same string, so each side can pass its own key first
        // and still match the other.
        assertEquals(n, SafetyNumber.compute(b, a))
        // Six groups of five digits separated by single spaces: 30 digits in all.
        assertTrue(n, Regex("\\d{5}( \\d{5}){5}").matches(n))
        assertNotEquals(n, SafetyNumber.compute(a, a))
    }

    /**
     * The 3,700-second offsets sit just past the 3,600-second window of one-time chats.
     */
    @Test
    fun historyKeepsOneTimeChatsAnHourPermanentOnesPerTheSettingAndMigrateMerges() {
        val oneTime = unique('V')
        // Already older than an hour when appended, so it is dropped and the code has no history
        // at all.
        ChatHistoryStore.append(oneTime, msg("stale", now - 3_700))
        assertFalse(ChatHistoryStore.hasMessages(oneTime))
        ChatHistoryStore.append(oneTime, msg("fresh", now - 10))
        assertEquals(listOf("fresh"), texts(oneTime))
        // deletionTime is in milliseconds: the newest message time plus 3,600 s, times 1000; a
        // message at 1000.0 s gives 4,600,000.
        assertEquals(((now - 10 + 3_600) * 1000).toLong(), ChatHistoryStore.deletionTime(oneTime))

        val permanent = unique('W')
        // Logging the code with permanent = true is what moves it from the one-hour rule to the
        // ChatSettings retention window.
        CallLogStore.log("chat", "incoming", permanent, null, permanent = true)
        // Ten seconds past the retention setting, so dropped, while the 3,700-second-old message
        // survives only because the chat is permanent.
        ChatHistoryStore.append(permanent, msg("past the window", now - ChatSettings.retention.value - 10))
        ChatHistoryStore.append(permanent, msg("kept", now - 3_700))
        assertEquals(listOf("kept"), texts(permanent))
        assertNull(ChatHistoryStore.deletionTime(permanent))

        val from = unique('X')
        val to = unique('Y')
        ChatHistoryStore.append(from, msg("a", now - 30))
        ChatHistoryStore.append(to, msg("b", now - 20))
        ChatHistoryStore.append(from, msg("c", now - 10))
        // The three messages interleave across the two codes (30, 20 and 10 s ago), so the merge
        // must order by time rather than append.
        ChatHistoryStore.migrate(from, to)
        assertFalse(ChatHistoryStore.hasMessages(from))
        assertEquals(listOf("a", "b", "c"), texts(to))
        // The target's updatedAt moves to the newest merged message, the one that came from the
        // source.
        assertEquals(now - 10, ChatHistoryStore.conversations.value.first { it.code == to }.updatedAt, 0.0)
        // Migrating from a code with no history leaves the target's three messages as they were.
        ChatHistoryStore.migrate(unique('Z'), to)
        assertEquals(3, texts(to).size)
    }

    @Test
    fun chatRowsTakeTheNewestLogEntryMergeHistoryAndDropStaleEmptyRows() {
        // The id joins code and time so entries for one code stay distinct; every entry is
        // "answered" and only the flags and kind vary.
        fun entry(code: String, at: Double, permanent: Boolean = false, incoming: Boolean = false, peer: String? = null, kind: String = "chat") =
            CallEntry("$code$at", kind, if (incoming) "incoming" else "outgoing", code, null, at, "answered", null, peer, permanent)
        val week = 7 * 24 * 3600
        val rows = buildChatRows(
            listOf(
                entry("A1111", now - 50, permanent = true, incoming = true, peer = "P1111"),
                entry("A1111", now - 500, permanent = false),
                entry("B2222", now - 40),
                entry("C3333", now - week - 60, permanent = true),
                entry("D4444", now - 30, permanent = true),
                entry("E5555", now - 5, kind = "voice"),
                entry("G7777", now - 1),
            ),
            listOf(
                StoredConversation("B2222", now - 100, listOf(msg("hi", now - 100))),
                StoredConversation("F6666", now - 10, listOf(msg("yo", now - 10))),
            ),
            mapOf("B2222" to "Bob"),
        )
        // Newest first: F6666 (10 s ago), D4444 (30), B2222 (40), A1111 (50). Dropped: C3333
        // (permanent but over a week old, no messages), E5555 (a voice entry) and G7777 (one-time
        // and without messages).
        assertEquals(listOf("F6666", "D4444", "B2222", "A1111"), rows.map { it.code })
        val a = rows.last()
        // A1111's older one-time entry at now - 500 is ignored: the row takes flags, peer and time
        // from its newest entry.
        assertTrue(a.permanent && a.incoming && !a.hasMessages && a.peerCode == "P1111" && a.updatedAt == now - 50)
        val b = rows[2]
        // B2222's row takes the log time (40 s ago) over its message time (100 s ago) and the
        // label from the map.
        assertTrue(b.hasMessages && b.label == "Bob" && b.updatedAt == now - 40)
        assertTrue(rows[0].hasMessages && !rows[0].permanent)
    }

    @Test
    fun historyTitlePrefersLabelThenPeerCodeThenCodeAndHidesAnonymousCallers() {
        // An anonymous caller with no peer code hides even a stored label; once a peer code exists
        // the label is shown.
        assertEquals("Unknown caller", historyTitle("Mum", "A1111", true, null))
        assertEquals("Mum", historyTitle("Mum", "A1111", true, "B2222"))
        assertEquals("B2222", historyTitle(null, "A1111", false, "B2222"))
        assertEquals("A1111", historyTitle(null, "A1111", false, null))
    }

    @Test
    fun tokenTakesOneUnambiguousLetterThenFourDigits() {
        assertTrue(Token.isValid("K4821"))
        // B and O are excluded letters; lower case, wrong length and a missing leading letter fail
        // too.
        for (bad in listOf("B4821", "O4821", "k4821", "K482", "K48210", "KK821", "48211")) assertFalse(bad, Token.isValid(bad))
        // The dashes, spaces and trailing x all go and the letter is upper-cased, giving K4821.
        assertEquals("K4821", Token.normalize("k-48 21x"))
        assertEquals(Token.clientHash("K4821"), Token.clientHash(" k4821"))
        assertNotEquals(Token.clientHash("K4821"), Token.clientHash("K4822"))
        repeat(50) { assertTrue(Token.isValid(Token.generatePotp())) }
    }

    @Test
    fun lowerRegistrationIdInitiatesTheSyncCarriesTheCodeAndAChangedIdentityIsCaught() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val stores = listOf("rules_a", "rules_b", "rules_c").map { SignalStore.loadOrCreate(SecureStore(context, it)) }
        val token = ApiClient.createOtp().otp
        val roles = listOf("host", "peer")
        val codes = listOf("A1111", "C2222")
        val sides = roles.indices.map { E2eeConversation(token, roles[it], stores[it], ApiE2eeTransport(token, roles[it]), codes[it]) }
        sides.forEach { it.publish() }
        // The side with the lower registration id initiates; which role that is depends on the
        // randomly made stores, so the test picks it at run time.
        val low = if (stores[0].localRegistrationId < stores[1].localRegistrationId) 0 else 1
        val high = 1 - low
        // Reads every msg event for role i from cursor 0, so a message already read is returned
        // again; a msg event without a body fails the test.
        suspend fun inbox(i: Int) = ApiClient.fetchEvents(token, roles[i], 0).events.filter { it.kind == "msg" }.map { it.body!! }

        // The higher side waits: its tick starts no session.
        sides[high].tick()
        assertFalse(sides[high].hasSession())
        sides[low].tick()
        assertTrue(sides[low].hasSession())
        assertEquals(E2eeStatus.ENCRYPTED, sides[low].status)
        // The initiator's first message is a Sync carrying its own code, and it is the only msg
        // waiting.
        val sync = inbox(high).single()
        assertEquals(Decrypted.Sync(codes[low]), sides[high].decrypt(sync))
        assertEquals(codes[low], sides[high].peerCode)
        // The same envelope a second time is reported as Duplicate.
        assertEquals(Decrypted.Duplicate, sides[high].decrypt(sync))
        assertEquals(Decrypted.Undecryptable(false), sides[high].decrypt("{}"))

        // Having taken the Sync, the higher side's next tick sends its own Sync back.
        sides[high].tick()
        assertEquals(Decrypted.Sync(codes[high]), sides[low].decrypt(inbox(low).single()))
        assertEquals(Decrypted.Text("hi"), sides[low].decrypt(sides[high].encryptText("hi")))
        assertEquals(sides[low].safetyNumber(), sides[high].safetyNumber())

        // Publishing again under the low side's role from the third store replaces that role's
        // identity key on the backend.
        E2eeConversation(token, roles[low], stores[2], ApiE2eeTransport(token, roles[low])).publish()
        sides[high].tick()
        // The higher side's next tick notices the new identity key and flags it instead of
        // carrying on.
        assertEquals(E2eeStatus.IDENTITY_CHANGED, sides[high].status)
    }
}
