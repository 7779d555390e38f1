/*
 * Shows the voice-call log. It collects CallLogStore's entries as Compose state, keeps only voice
 * entries and renders them under a top bar and the QCode actions row. Each emission from the store
 * recomposes the screen with the new list.
 */
package com.zalsavik.android.ui.feature.calls

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.zalsavik.android.R
import com.zalsavik.android.core.calls.CALL_KIND_VOICE
import com.zalsavik.android.core.calls.CallLogStore
import com.zalsavik.android.ui.components.AppTopBar
import com.zalsavik.android.ui.components.EmptyState
import com.zalsavik.android.ui.components.ListRow
import com.zalsavik.android.ui.components.QCodeActionsRow
import com.zalsavik.android.ui.components.Screen
import com.zalsavik.android.ui.feature.history.canDial
import com.zalsavik.android.ui.feature.history.historySubtitle
import com.zalsavik.android.ui.feature.history.historyTime
import com.zalsavik.android.ui.feature.history.historyTitle
import com.zalsavik.android.ui.theme.AppColors

/** Voice-call log. */
@Composable
fun CallsScreen(
  onCall: (String) -> Unit,
  onContact: () -> Unit,
  onCreate: () -> Unit,
) {
  val context = LocalContext.current
  // collectAsState with no initial value needs a StateFlow, so the store's current list is shown
  // on the first frame.
  val entries by CallLogStore.entries.collectAsState()
  // Entries of any other kind are hidden here. The same kind is passed to clear, so
  // other kinds are left in the store.
  val calls = entries.filter { it.kind == CALL_KIND_VOICE }
  // Keyed on Unit, the store's ensure runs once each time the screen enters composition, not again
  // on each recomposition that a new list causes.
  LaunchedEffect(Unit) { CallLogStore.ensure(context) }
  Screen {
    AppTopBar(
      wordmarkTag = "brand_calls",
      actions = {
        if (calls.isNotEmpty()) {
          TextButton(onClick = { CallLogStore.clear(CALL_KIND_VOICE) }) {
            Text("Clear", color = AppColors.gold)
          }
        }
      },
    )
    Spacer(Modifier.height(12.dp))
    QCodeActionsRow(onContact = onContact, onCreate = onCreate)
    Spacer(Modifier.height(12.dp))
    // The empty state follows the filtered list, so it also appears when the store holds only
    // non-voice entries.
    if (calls.isEmpty()) {
      EmptyState("No calls yet", "Your voice call history shows up here.")
    } else {
      LazyColumn(Modifier.fillMaxSize()) {
        // Keying rows by id keeps each row's state tied to its entry as the list changes; Compose
        // requires these keys to be unique.
        items(calls, key = { it.id }) { call ->
          ListRow(
            title = historyTitle(call),
            subtitle = historySubtitle(call),
            iconRes = R.drawable.ic_calls,
            onClick = if (canDial(call)) ({ onCall(call.code) }) else null,
            trailing = {
              Text(historyTime(call.startedAt), color = AppColors.muted, style = MaterialTheme.typography.bodySmall)
            },
          )
        }
      }
    }
  }
}
