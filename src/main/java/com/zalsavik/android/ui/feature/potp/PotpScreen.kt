/*
 * Renders a section for two long-lived codes, voice and chat, from the shared PotpHost state flow,
 * and sends every user action back to PotpHost. PotpSection collects the state, calls
 * PotpHost.ensure once it enters composition, and shows one of three views: a spinner while
 * loading, a create button when not registered, or one card per kind. Each CodeCard reads its
 * entry and routes switch toggles, duration extensions and refresh requests to PotpHost, keyed by
 * the kind string. expiryText turns an entry's expiry in epoch seconds into a status line. The UI
 * keeps no state of its own and changes only when PotpHost publishes a new state.
 */
package com.zalsavik.android.ui.feature.potp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zalsavik.android.core.net.PotpEntry
import com.zalsavik.android.core.potp.POTP_KIND_CHAT
import com.zalsavik.android.core.potp.POTP_KIND_VOICE
import com.zalsavik.android.core.potp.PotpHost
import com.zalsavik.android.ui.components.Chip
import com.zalsavik.android.ui.components.AppCard
import com.zalsavik.android.ui.components.PillButton
import com.zalsavik.android.ui.components.SectionHeader
import com.zalsavik.android.ui.components.TabularText
import com.zalsavik.android.ui.theme.AppColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reusable POTP voice + chat codes UI: registration, on/off switch, extend
 * and refresh, driven by [PotpHost.state].
 */
@Composable
fun PotpSection() {
    val context = LocalContext.current
    // Recomposes whenever PotpHost publishes a new value, so each branch below always reads the
    // latest state.
    val state by PotpHost.state.collectAsState()
    // Keyed on Unit, so ensure runs when the section enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) { PotpHost.ensure(context) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader("Permanent Q-Codes")
        Text(
            "Reusable Q-Codes. Share one and the other person reaches you " +
                "any time until it expires.",
            color = AppColors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(4.dp))

        // Branch order matters: loading is checked first, so a registered device that is reloading
        // shows only the spinner. Error text appears in both later branches but never while
        // loading.
        when {
            state.loading -> CircularProgressIndicator(
                modifier = Modifier.testTag("potpLoading"),
                color = AppColors.accentLine,
            )
            !state.registered -> {
                Text(
                    "Create two long-lived codes for this device: one for " +
                        "voice, one for chat.",
                    color = AppColors.ink,
                    style = MaterialTheme.typography.bodyMedium,
                )
                PillButton(
                    "Create my codes",
                    { PotpHost.register(context) },
                    modifier = Modifier.testTag("potpRegister"),
                )
                state.error?.let {
                    Text(it, color = AppColors.danger, style = MaterialTheme.typography.bodySmall)
                }
            }
            else -> {
                // The entries may be null. CodeCard then shows placeholder dashes and "Not
                // active".
                CodeCard("Voice", state.voice, POTP_KIND_VOICE)
                CodeCard("Chat", state.chat, POTP_KIND_CHAT)
                state.error?.let {
                    Text(it, color = AppColors.danger, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun CodeCard(title: String, entry: PotpEntry?, kind: String) {
    // The tag includes the kind so tests can target the voice and chat cards separately.
    AppCard(modifier = Modifier.testTag("potpCard_$kind")) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, color = AppColors.ink, style = MaterialTheme.typography.titleMedium)
            // The switch is off for both a null entry and an inactive one. Toggling only sends the
            // requested value to PotpHost; the switch moves when the new state arrives.
            Switch(
                checked = entry?.active == true,
                onCheckedChange = { PotpHost.setActive(kind, it) },
            )
        }
        Spacer(Modifier.height(10.dp))
        TabularText(
            entry?.code ?: "--------",
            size = 32,
            modifier = Modifier.testTag("potpCode_$kind"),
        )
        Spacer(Modifier.height(6.dp))
        Text(expiryText(entry), color = AppColors.muted, style = MaterialTheme.typography.bodySmall)

        Spacer(Modifier.height(12.dp))
        // Duration pickers: extend the code by the chosen duration.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip sends its fixed duration in seconds. For example, "7 days" sends 604800,
            // which is 7 × 86400.
            DURATIONS.forEach { (label, seconds) ->
                Chip(label, { PotpHost.extend(kind, seconds) })
            }
        }
        TextButton(
            onClick = { PotpHost.refresh(kind) },
        ) { Text("Refresh") }
    }
}

/**
 * Each value is a whole number of days in seconds, and a month counts as 30 days: 2592000 = 30 ×
 * 86400.
 */
private val DURATIONS = listOf(
    "1 day" to 86400,
    "7 days" to 604800,
    "1 month" to 2592000,
    "3 months" to 7776000,
)

/**
 * The checks run in order: null entry, switched off, already expired, then at least one full day
 * left. For example, an expiry 10 hours ahead gives days = 0, so the local clock time is shown
 * instead of a day count.
 */
private fun expiryText(entry: PotpEntry?): String {
    if (entry == null) return "Not active"
    if (!entry.active) return "Off"
    val now = System.currentTimeMillis()
    // Widen before scaling so epoch seconds do not overflow Int.
    val exp = (entry.expiresAt.toLong() * 1000)
    if (exp <= now) return "Expired"
    // Integer division truncates, so 47 hours left gives 1 and prints the singular "1 day".
    val days = (exp - now) / 86_400_000
    return if (days >= 1) "Active, expires in $days day${if (days == 1L) "" else "s"}"
    else "Active, expires at " + SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(exp))
}
