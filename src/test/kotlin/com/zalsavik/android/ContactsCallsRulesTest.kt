/*
 * Checks store and text rules with no screen drawn: address-book lookup, call-log startup cleanup,
 * the 200-entry cap and restore merge, the retention fallback, TURN settings reload, and history
 * and chat-list labels. Stores load lazily on ensure, so restartStores stands in for a fresh
 * process that reads back what was persisted.
 */
package com.zalsavik.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zalsavik.android.core.addressbook.AddressBookStore
import com.zalsavik.android.core.calls.CallEntry
import com.zalsavik.android.core.calls.CallLogStore
import com.zalsavik.android.core.chat.ChatSettings
import com.zalsavik.android.core.voice.CoturnAuthMode
import com.zalsavik.android.core.voice.TurnProvider
import com.zalsavik.android.core.voice.TurnSettings
import com.zalsavik.android.testing.HostRule
import com.zalsavik.android.ui.feature.history.canDial
import com.zalsavik.android.ui.feature.history.chatListTime
import com.zalsavik.android.ui.feature.history.historySubtitle
import com.zalsavik.android.ui.feature.history.historyTitle
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsCallsRulesTest {
    @get:Rule val host = HostRule()
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Raw values are written here so the retention and TURN tests control what the stores load.
     */
    private val prefs get() = app.getSharedPreferences("zalsavik_settings", Context.MODE_PRIVATE)

    @Before fun freshStart() = restartStores()

    @Test
    fun labelForIgnoresCaseAndTheFirstEntryForACodeWins() {
        AddressBookStore.ensure(app)
        // Padded, lower-case input still matches the lookup below, so labels and codes are trimmed
        // and codes compare ignoring case.
        AddressBookStore.add("  Mum ", " z9071 ", null)
        AddressBookStore.add("Dad", "Z9071", null)
        // With two entries for one code, the first one added wins.
        assertEquals("Mum", AddressBookStore.labelFor("z9071"))
        assertNull(AddressBookStore.labelFor("Z9072"))
    }

    @Test
    fun callsStillStartedAtStartupBecomeCancelled() {
        CallLogStore.ensure(app)
        val open = CallLogStore.log("voice", "outgoing", "K1234", null)
        val done = CallLogStore.log("voice", "incoming", "K1234", null, "declined")
        restartStores()
        CallLogStore.ensure(app)
        // The entry logged with no status is still open at reload and becomes cancelled; the
        // finished call keeps its status.
        assertEquals(mapOf(open to "cancelled", done to "declined"), CallLogStore.entries.value.associate { it.id to it.status })
    }

    @Test
    fun logAndRestoreKeepTheNewest200ByStartTime() {
        CallLogStore.ensure(app)
        val first = CallLogStore.log("voice", "outgoing", "K0001", null)
        // 201 entries are logged in total; the cap keeps 200, and the very first is gone.
        repeat(200) { CallLogStore.log("voice", "outgoing", "K1000", null) }
        val held = CallLogStore.entries.value
        assertEquals(200, held.size)
        assertFalse(held.any { it.id == first })

        fun e(id: String, at: Double) = CallEntry(id, "voice", "incoming", "K2000", null, at, "missed")
        // held[5] resent with another status, "old" at 1.0 s and "new" a minute past the newest
        // entry give 202 distinct ids, which are trimmed back to 200.
        CallLogStore.restore(listOf(held[5].copy(status = "declined"), e("old", 1.0), e("new", held[0].startedAt + 60)))
        val after = CallLogStore.entries.value
        // "new" sorts first, and held[5] is still "started": the held entry wins over a restored
        // copy with the same id, and "old" is trimmed.
        assertEquals(listOf(200, "new", "started"), listOf(after.size, after[0].id, after.first { it.id == held[5].id }.status))
        assertFalse(after.any { it.id == "old" })
    }

    @Test
    fun retentionFallsBackToTwoHoursWhenMissingOrNotPositive() {
        // Three days (259 200 s) is kept; a missing, zero or negative value becomes 7 200 s.
        for ((stored, expected) in listOf(259_200L to 259_200L, null to 7_200L, 0L to 7_200L, -60L to 7_200L)) {
            prefs.edit().apply { if (stored == null) remove("chat.retention.seconds") else putLong("chat.retention.seconds", stored) }.commit()
            restartStores()
            ChatSettings.ensure(app)
            assertEquals(expected, ChatSettings.retention.value)
        }
    }

    @Test
    fun turnSettingsReloadStaticCredentialsAndFallBackOnUnknownNames() {
        TurnSettings.ensure(app)
        TurnSettings.update {
            it.copy(provider = TurnProvider.Coturn, coturnAuthMode = CoturnAuthMode.Static, coturnUsername = "ann", coturnPassword = "pw")
        }
        restartStores()
        TurnSettings.ensure(app)
        var p = TurnSettings.profile.value
        assertEquals(listOf(TurnProvider.Coturn, CoturnAuthMode.Static, "ann", "pw"), listOf(p.provider, p.coturnAuthMode, p.coturnUsername, p.coturnPassword))

        prefs.edit().putString("voice.turn.provider", "coturn").putString("voice.turn.coturn.authMode", "").commit()
        restartStores()
        TurnSettings.ensure(app)
        p = TurnSettings.profile.value
        // The stored names written above, "coturn" and an empty auth mode, are not mapped, so they
        // fall back to Cloudflare and Secret; the username saved earlier still loads.
        assertEquals(listOf(TurnProvider.Cloudflare, CoturnAuthMode.Secret, "ann"), listOf(p.provider, p.coturnAuthMode, p.coturnUsername))
    }

    @Test
    fun historySubtitleTitleAndRedialFollowDirectionAndOutcome() {
        // CallEntry fields by position: id, kind, direction, code, label, start, status, seconds,
        // peer code.
        fun e(dir: String, status: String, secs: Int? = null, kind: String = "voice", peer: String? = null, label: String? = null) =
            CallEntry("x", kind, dir, "H1111", label, 0.0, status, secs, peer)
        // The arrow follows direction. An answered call with seconds shows the duration, other
        // outcomes show their word, and "started" shows the kind, Chat or Call.
        val subtitles = listOf(
            e("outgoing", "answered", 42) to "↗ 42s", e("incoming", "answered") to "↙ Answered",
            e("outgoing", "declined") to "↗ Declined", e("incoming", "missed", kind = "chat") to "↙ Missed",
            e("outgoing", "cancelled") to "↗ Cancelled", e("outgoing", "started", kind = "chat") to "↗ Chat",
            e("incoming", "started") to "↙ Call",
        )
        assertEquals(subtitles.map { it.second }, subtitles.map { historySubtitle(it.first) })
        // An incoming call with no peer code is "Unknown caller" and cannot be dialled, even with
        // a label. Otherwise the title prefers the label, then the peer code, then the entry's
        // code, and redial is allowed.
        val rows = listOf(
            e("incoming", "missed", label = "Mum") to ("Unknown caller" to false),
            e("incoming", "missed", peer = "K2222") to ("K2222" to true),
            e("outgoing", "answered", peer = "K2222", label = "Mum") to ("Mum" to true),
            e("outgoing", "cancelled") to ("H1111" to true),
        )
        assertEquals(rows.map { it.second }, rows.map { historyTitle(it.first) to canDial(it.first) })
    }

    @Test
    fun chatListTimeShowsClockYesterdayWeekdayThenDate() {
        fun at(m: Int, d: Int, h: Int, min: Int = 0, y: Int = 2025) =
            Calendar.getInstance().apply { clear(); set(y, m - 1, d, h, min) }.timeInMillis
        val wednesday = at(6, 25, 12)
        val shown = listOf(at(6, 25, 8, 5), at(6, 24, 23, 59), at(6, 22, 1), at(6, 19, 9), at(6, 18, 23), at(6, 26, 9))
            .map { chatListTime(it / 1000.0, wednesday) }
        // Now is noon on Wednesday 25 June 2025. The same day shows the clock, 24 June shows
        // "Yesterday", and 22 and 19 June show their weekday. A week back (18 June) and a future
        // day (26 June) show the full date.
        assertEquals(listOf("08:05", "Yesterday", "Sun", "Thu", "18/06/2025", "26/06/2025"), shown)
        // "Yesterday" also spans a year end: 31 December 2024 at 22:00, seen at 00:30 on 1
        // January.
        assertEquals("Yesterday", chatListTime(at(12, 31, 22, y = 2024) / 1000.0, at(1, 1, 0, 30)))
    }
}
