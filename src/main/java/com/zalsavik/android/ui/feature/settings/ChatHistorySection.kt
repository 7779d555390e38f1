/*
 * Shows a chat-retention settings section: it reads ChatSettings.retention as Compose state, calls
 * ChatSettings.ensure once with the context, and renders one chip per ChatSettings.OPTIONS entry.
 * Tapping a chip calls setRetention, and any change in retention recomposes the row to move the
 * selection.
 */
package com.zalsavik.android.ui.feature.settings

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalsavik.android.core.chat.ChatSettings
import com.zalsavik.android.ui.components.Chip
import com.zalsavik.android.ui.components.SectionHeader
import com.zalsavik.android.ui.theme.AppColors

/**
 * How long chats are kept on this device — a horizontally-scrolling chip row
 * plus a one-line description.
 */
@Composable
fun ChatHistorySection() {
    val context = LocalContext.current
    val retention by ChatSettings.retention.collectAsState()
    // Keyed on Unit, so ensure runs once when the section enters composition rather than on every
    // recomposition.
    LaunchedEffect(Unit) { ChatSettings.ensure(context) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader("Chat history")
        Text(
            "How long your chats are kept on this device.",
            color = AppColors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        // Horizontal scrolling keeps every chip reachable when the row is wider than the screen.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each entry destructures into a label and a value, and a chip is selected only when
            // its value equals the collected retention.
            ChatSettings.OPTIONS.forEach { (label, value) ->
                Chip(label, selected = retention == value, onClick = { ChatSettings.setRetention(value) })
            }
        }
    }
}
