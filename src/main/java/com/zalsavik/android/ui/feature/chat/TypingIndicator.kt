/*
 * Draws the peer's typing notice as a start-aligned bubble in the incoming-bubble colour, so it
 * reads like one more received message at the end of the thread. It takes no parameters, so the
 * caller decides when to show it.
 */
package com.zalsavik.android.ui.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalsavik.android.ui.theme.AppColors
import com.zalsavik.android.ui.theme.ChatColors

/** The peer's "typing…" row, drawn as an incoming bubble at the end of the thread. */
@Composable
fun TypingIndicator() {
    // Full width with Start arrangement pins the bubble to the left edge, the side incoming
    // messages use.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = ChatColors.bubbleIn,
        ) {
            Text(
                "typing…",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                color = AppColors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
