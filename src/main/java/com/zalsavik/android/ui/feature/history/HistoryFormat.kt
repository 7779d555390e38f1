package com.zalsavik.android.ui.feature.history

import com.zalsavik.android.core.calls.CALL_DIRECTION_INCOMING
import com.zalsavik.android.core.calls.CALL_KIND_CHAT
import com.zalsavik.android.core.calls.CALL_STATUS_ANSWERED
import com.zalsavik.android.core.calls.CALL_STATUS_CANCELLED
import com.zalsavik.android.core.calls.CALL_STATUS_DECLINED
import com.zalsavik.android.core.calls.CALL_STATUS_MISSED
import com.zalsavik.android.core.calls.CallEntry

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Label → peer Q-code → own code; "Unknown caller" for inbound entries
// without a peerCode.
fun historyTitle(entry: CallEntry): String =
    historyTitle(entry.label, entry.code, entry.direction == CALL_DIRECTION_INCOMING, entry.peerCode)

/** Pure form of [historyTitle]. */
fun historyTitle(label: String?, code: String, incoming: Boolean, peerCode: String?): String =
    if (incoming && peerCode == null) "Unknown caller" else label ?: peerCode ?: code

/** Anonymous inbound (no peerCode) can't be called back. */
fun canDial(entry: CallEntry): Boolean =
    !(entry.direction == CALL_DIRECTION_INCOMING && entry.peerCode == null)

// ↙/↗ direction + duration for answered calls or the status name; otherwise
// "Chat" for chat rows and "Call" for the rest.
fun historySubtitle(entry: CallEntry): String {
    val arrow = if (entry.direction == CALL_DIRECTION_INCOMING) "↙" else "↗"
    val status = when {
        // Duration is checked before the plain "Answered" case, so an answered call with 75
        // seconds shows "↙ 75s".
        entry.status == CALL_STATUS_ANSWERED && entry.durationSeconds != null -> "${entry.durationSeconds}s"
        entry.status == CALL_STATUS_ANSWERED -> "Answered"
        entry.status == CALL_STATUS_DECLINED -> "Declined"
        entry.status == CALL_STATUS_MISSED -> "Missed"
        entry.status == CALL_STATUS_CANCELLED -> "Cancelled"
        // Reached only when the status is none of the four above, so a missed chat still reads
        // "Missed".
        entry.kind == CALL_KIND_CHAT -> "Chat"
        else -> "Call"
    }
    return "$arrow $status"
}

/** "18 Nov, 14:32" — list stamp for a history entry. */
fun historyTime(seconds: Double): String =
    SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()).format(Date((seconds * 1000).toLong()))

/**
 * Relative list stamp for a conversation's last-message time: Today → "14:32",
 * Yesterday → "Yesterday", within the last 7 days → weekday ("Mon"), older → "25/06/2025".
 * [nowMillis] defaults to the current time.
 */
fun chatListTime(seconds: Double, nowMillis: Long = System.currentTimeMillis()): String {
    // Seconds may be fractional; 1.5 becomes 1500 ms, and any sub-millisecond part is truncated.
    val date = Date((seconds * 1000).toLong())
    val now = Date(nowMillis)
    return when {
        sameDay(date, now) ->
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
        // Subtracting a calendar day handles month and year edges: Jan 1 gives Dec 31 of the prior
        // year.
        sameDay(
            date,
            Calendar.getInstance()
                .apply {
                    time = now
                    add(Calendar.DAY_OF_YEAR, -1)
                }.time,
        ) -> "Yesterday"
        // Today and yesterday are already matched, so this covers 2 to 6 days back; future days
        // give a negative count and fall through to the full date.
        daysBetween(date, now) in 0..6 ->
            SimpleDateFormat("EEE", Locale.getDefault()).format(date)
        else -> SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date)
    }
}

/**
 * Compares calendar days in the default time zone, so 23:59 and 00:01 the next day differ.
 */
private fun sameDay(a: Date, b: Date): Boolean {
    val ca = Calendar.getInstance().apply { time = a }
    val cb = Calendar.getInstance().apply { time = b }
    return ca[Calendar.YEAR] == cb[Calendar.YEAR] &&
        ca[Calendar.DAY_OF_YEAR] == cb[Calendar.DAY_OF_YEAR]
}

private fun daysBetween(from: Date, to: Date): Int {
    val ca = Calendar.getInstance().apply {
        time = from
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    val cb = Calendar.getInstance().apply {
        time = to
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    // Both ends sit at midnight, so three days apart gives 259,200,000 / 86,400,000 = 3. Rounding
    // absorbs a daylight-saving hour, so a week with a 23-hour day still counts 7.
    return Math.round((cb.timeInMillis - ca.timeInMillis) / (24 * 60 * 60 * 1000.0)).toInt()
}
