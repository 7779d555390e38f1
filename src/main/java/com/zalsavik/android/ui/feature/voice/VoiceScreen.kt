package com.zalsavik.android.ui.feature.voice

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalsavik.android.R
import com.zalsavik.android.core.addressbook.AddressBookStore
import com.zalsavik.android.core.voice.VoiceSession
import com.zalsavik.android.core.voice.VoiceState
import com.zalsavik.android.ui.components.AppTopBar
import com.zalsavik.android.ui.components.DisplayHeadline
import com.zalsavik.android.ui.components.PillButton
import com.zalsavik.android.ui.components.PillKind
import com.zalsavik.android.ui.components.Screen
import com.zalsavik.android.ui.components.TabularText
import com.zalsavik.android.ui.theme.AppColors
import com.zalsavik.android.ui.theme.interTabular

import kotlinx.coroutines.delay

/**
 * Voice-call screen.
 *
 *  - IDLE: nothing shown.
 *  - CREATING_LINK: spinner with a status line.
 *  - WAITING: the one-time Q-Code to share, plus Cancel / Home.
 *  - HANDSHAKING/CONNECTING: CallPanel for the "peer" role, a status spinner otherwise.
 *  - INCOMING: caller code (and address-book label) + Accept/Decline.
 *  - CONNECTED: CallPanel — mute / speaker / hangup + in-call timer.
 *  - ENDED: end reason + Home.
 */
@Composable
fun VoiceScreen(session: VoiceSession, onHome: () -> Unit) {
    val view by session.view.collectAsState()
    val incomingCode = incomingCallerTitle(view.peerCode)
    // The back gesture/button must not leave the screen while a call is in
    // progress; the pre-call and ended states keep normal back behavior.
    val inCall = view.state == VoiceState.HANDSHAKING || view.state == VoiceState.CONNECTING || view.state == VoiceState.CONNECTED
    BackHandler(enabled = inCall) { /* swallow -- ending the call is Hang Up's job, not back */ }
    Screen {
        AppTopBar("Voice")

        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (view.state) {
                VoiceState.CREATING_LINK ->
                    StatusText("Preparing your voice code…")
                VoiceState.WAITING -> {
                    Text("Share this Q-Code", style = MaterialTheme.typography.bodyLarge, color = AppColors.muted)
                    Spacer(Modifier.height(12.dp))
                    // The placeholder holds the layout until the one-time code arrives.
                    TabularText(view.otp ?: "……", size = 40, modifier = Modifier.testTag("voiceOtp"))
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Send it to one person. It works once.",
                        style = MaterialTheme.typography.bodySmall,
                        color = AppColors.muted,
                    )
                    Spacer(Modifier.height(28.dp))
                    PillButton("Cancel", { session.end("Link cancelled.") }, kind = PillKind.Secondary)
                    Spacer(Modifier.height(12.dp))
                    // Leaving for Home is safe — waiting for someone to open the
                    // link isn't an active call, so the back handler doesn't
                    // guard this state.
                    PillButton("Home", onHome, Modifier.testTag("voiceHome"), kind = PillKind.Secondary)
                }
                VoiceState.INCOMING -> {
                    // Address-book label for the caller, if one is stored.
                    val label = AddressBookStore.labelFor(incomingCode)
                    if (label != null) {
                        Text(label, style = MaterialTheme.typography.bodyLarge, color = AppColors.muted)
                        Spacer(Modifier.height(8.dp))
                    }
                    // The blank check means an empty caller code still shows a placeholder instead
                    // of an empty line.
                    TabularText(incomingCode.ifEmpty { "……" }, size = 40)
                    Spacer(Modifier.height(8.dp))
                    Text("Incoming voice call", style = MaterialTheme.typography.bodyLarge, color = AppColors.muted)
                    Spacer(Modifier.height(32.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        PillButton("Decline", { session.decline() }, kind = PillKind.Secondary)
                        PillButton("Accept", { session.accept() })
                    }
                }
                VoiceState.HANDSHAKING, VoiceState.CONNECTING ->
                    // The "peer" role sees the control panel (Mute/Speaker
                    // disabled) while the call is set up; the other side sees
                    // a status spinner.
                    if (session.role == "peer") CallPanel(session, view.otp ?: "", view.muted, view.speakerOn, connected = false, connectedAt = 0L, hostPresent = view.hostPresent)
                    else StatusText("Securing connection…")
                VoiceState.CONNECTED ->
                    CallPanel(session, view.peerCode ?: view.otp ?: "", view.muted, view.speakerOn, connected = true, connectedAt = view.connectedAt)
                VoiceState.ENDED -> {
                    DisplayHeadline("Call ended")
                    Spacer(Modifier.height(12.dp))
                    // With no end reason, the body repeats the headline rather than leaving a
                    // blank line.
                    Text(view.endReason ?: "Call ended", style = MaterialTheme.typography.bodyLarge, color = AppColors.muted, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(28.dp))
                    // Same as WAITING above: back to Home is a valid way to end
                    // the session entirely, nothing left to preserve here -- so
                    // again, deliberately not gated by the in-call BackHandler.
                    PillButton("Home", onHome, Modifier.testTag("voiceHome"))
                }
                // IDLE renders nothing, leaving only the top bar over an empty column.
                VoiceState.IDLE -> {}
            }
        }
    }
}

@Composable
private fun StatusText(text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Indeterminate spinner in the brand accent, so the screen never sits dead.
        CircularProgressIndicator(color = AppColors.accentLine, strokeWidth = 3.dp)
        Text(text, style = MaterialTheme.typography.bodyLarge, color = AppColors.muted)
    }
}

/** In-call control panel: status row, code, elapsed time and call controls. */
@Composable
private fun CallPanel(
    session: VoiceSession,
    code: String,
    muted: Boolean,
    speakerOn: Boolean,
    connected: Boolean,
    connectedAt: Long,
    // Only meaningful while not yet connected; false shows "Application not opened".
    hostPresent: Boolean = true,
) {
    Column(verticalArrangement = Arrangement.spacedBy(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Status row: a spinner while ringing, a lock once the call is connected.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (connected) {
                // contentDescription is null because the adjacent text already states the meaning,
                // so screen readers don't announce it twice.
                Icon(
                    painterResource(R.drawable.ic_lock),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = AppColors.accentInk,
                )
                Text("End-to-end encrypted", style = MaterialTheme.typography.labelLarge, color = AppColors.accentInk)
            } else {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = AppColors.accentLine,
                    strokeWidth = 2.dp,
                )
                Text(
                    if (hostPresent) "Calling…" else "Application not opened",
                    modifier = Modifier.testTag("voiceCalling"),
                    style = MaterialTheme.typography.labelLarge,
                    color = AppColors.muted,
                )
            }
        }
        TabularText(code, size = 40)
        if (connected) {
            // Local 1 Hz tick for the elapsed-time display.
            val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
            // Keyed on connectedAt, so a new connect time restarts the tick. The loop is cancelled
            // when CallPanel leaves composition or connected turns false, so it never outlives the
            // call UI.
            LaunchedEffect(connectedAt) {
                while (true) {
                    now.longValue = System.currentTimeMillis()
                    delay(1_000)
                }
            }
            // Elapsed time compares System.currentTimeMillis() with connectedAt, so connectedAt
            // must be on the same wall-clock base in epoch milliseconds.
            Text(
                formatElapsed(now.longValue - connectedAt),
                modifier = Modifier.testTag("voiceTimer"),
                color = AppColors.muted,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interTabular,
            )
        }

        // Speaker | Mute | End — Speaker and Mute are disabled (dimmed, not
        // hidden) until the call is connected; End is always available.
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            CircleToggle(
                icon = if (speakerOn) R.drawable.ic_volume_up else R.drawable.ic_volume_off,
                label = "Speaker",
                active = speakerOn,
                onClick = { session.setSpeaker(!speakerOn) },
                enabled = connected,
            )
            CircleToggle(
                icon = if (muted) R.drawable.ic_mic_off else R.drawable.ic_mic,
                label = "Mute",
                active = muted,
                onClick = { session.setMuted(!muted) },
                enabled = connected,
            )
            // End gets no enabled flag, so it stays at full opacity and clickable, and hang-up
            // works during HANDSHAKING and CONNECTING too.
            CircleButton(
                R.drawable.ic_call_end,
                "End",
                AppColors.danger,
                onClick = { session.hangUp() },
            )
        }
    }
}

/** Toggle styling: the active state inverts to solid ink. */
@Composable
private fun CircleToggle(icon: Int, label: String, active: Boolean, onClick: () -> Unit, enabled: Boolean = true) {
    CircleButton(
        icon = icon,
        label = label,
        background = if (active) AppColors.ink else AppColors.surface,
        iconTint = if (active) Color.White else AppColors.ink,
        onClick = onClick,
        enabled = enabled,
    )
}

@Composable
private fun CircleButton(
    icon: Int,
    label: String,
    background: Color,
    iconTint: Color = Color.White,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.alpha(if (enabled) 1f else 0.4f)) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .background(background, CircleShape)
                // Clicks are ignored while disabled.
                .clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The label doubles as the accessibility description, since the icon is the only
            // content inside the clickable circle.
            Icon(painterResource(icon), contentDescription = label, modifier = Modifier.size(26.dp), tint = iconTint)
        }
        Text(label, style = MaterialTheme.typography.bodySmall, color = AppColors.muted)
    }
}

/**
 * Whole seconds are clamped at zero so a connectedAt slightly ahead of the clock shows 00:00, not
 * a negative time. Minutes never roll into hours: 125_400 ms gives "02:05" and 3_600_000 ms gives
 * "60:00".
 */
fun formatElapsed(millis: Long): String {
    val total = (millis / 1000).coerceAtLeast(0)
    return "%02d:%02d".format(total / 60, total % 60)
}
