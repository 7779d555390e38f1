/*
 * Draws one chat message as a rounded bubble, right-aligned when outgoing and left-aligned
 * otherwise. The bubble holds the message text and a footer row with the local clock time.
 * Outgoing messages also get a delivery tick in that footer. The ChatMessage overload only unpacks
 * the message's fields into the primitive version. chatTimeOf formats each timestamp with a new
 * formatter on every call.
 */
package com.zalsavik.android.ui.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalsavik.android.core.chat.ChatMessage
import com.zalsavik.android.ui.theme.AppColors
import com.zalsavik.android.ui.theme.ChatColors

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One message bubble: text + a local time + (outgoing) delivery ticks. */
@Composable
fun ChatBubble(direction: String, text: String, timestamp: Long, tick: String) {
    // Only the exact string "out" counts as outgoing; any other direction, including empty,
    // renders as an incoming bubble on the left.
    val out = direction == "out"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (out) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Width is capped at 300dp so long text wraps inside the bubble instead of spanning the
        // whole row.
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (out) ChatColors.bubbleOut else ChatColors.bubbleIn,
            modifier = Modifier.widthIn(max = 300.dp),
        ) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                // Empty text skips the body, leaving a bubble with only the time row.
                if (text.isNotEmpty()) {
                    Text(text, color = AppColors.ink)
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The timestamp is read as epoch milliseconds and shown in the device's
                    // default time zone.
                    Text(
                        chatTimeOf(timestamp),
                        color = AppColors.muted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Ticks appear only on outgoing bubbles; the tick value is ignored for
                    // incoming ones.
                    if (out) {
                        // "read" gives a double tick in the read colour, "delivered" a grey double
                        // tick, and any other value, empty included, a single grey tick.
                        val (glyph, color) = when (tick) {
                            "read" -> "✓✓" to ChatColors.tickRead
                            "delivered" -> "✓✓" to ChatColors.tickGrey
                            else -> "✓" to ChatColors.tickGrey
                        }
                        // The -2sp letter spacing applies only to the two-character glyph, drawing
                        // the ticks together; the single tick keeps default spacing.
                        Text(
                            glyph,
                            color = color,
                            style = MaterialTheme.typography.labelSmall.copy(
                                letterSpacing = if (glyph.length > 1) (-2).sp else TextUnit.Unspecified,
                            ),
                        )
                    }
                }
            }
        }
    }
}

/** The bubble of one live-session message. */
@Composable
fun ChatBubble(message: ChatMessage) =
    ChatBubble(message.direction, message.text, message.timestamp, message.tick)

/** Local 24h "HH:mm" clock time for chat bubbles. */
fun chatTimeOf(timestamp: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timestamp))
