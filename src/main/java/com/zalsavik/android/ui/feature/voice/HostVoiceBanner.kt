package com.zalsavik.android.ui.feature.voice

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState

import com.zalsavik.android.core.voice.HostVoice
import com.zalsavik.android.core.voice.VoiceState
import com.zalsavik.android.ui.Routes
import com.zalsavik.android.ui.theme.AppColors

/**
 * Banner for the host's live voice call while its screen ("receive_voice") is not shown:
 *
 *  - CREATING_LINK/WAITING: Return to the call screen, or Cancel the link.
 *  - HANDSHAKING/CONNECTING/CONNECTED: Return to the call screen.
 *  - INCOMING: Accept or Decline the call.
 *
 * Nothing is drawn while no host call is live (no session, IDLE or ENDED).
 */
@Composable
fun HostVoiceBanner(navController: NavController) {
    val session by HostVoice.sessionFlow.collectAsState()
    val backStack by navController.currentBackStackEntryAsState()
    val s = session ?: return
    // The call's own screen already shows the call, so the banner stays hidden there.
    if (backStack?.destination?.route == Routes.RECEIVE_VOICE) return
    val view by s.view.collectAsState()
    val onReturn: () -> Unit = { navController.navigate(Routes.RECEIVE_VOICE) { launchSingleTop = true } }
    val status = when (view.state) {
        VoiceState.CREATING_LINK, VoiceState.WAITING -> "Waiting for someone to join"
        VoiceState.HANDSHAKING, VoiceState.CONNECTING, VoiceState.CONNECTED -> "Voice call in progress"
        VoiceState.INCOMING -> "Incoming call · ${incomingCallerTitle(view.peerCode)}"
        VoiceState.IDLE, VoiceState.ENDED -> return
    }
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = AppColors.surface,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                status,
                modifier = Modifier.weight(1f),
                color = AppColors.ink,
                style = MaterialTheme.typography.bodyMedium,
            )
            when (view.state) {
                VoiceState.CREATING_LINK, VoiceState.WAITING -> {
                    TextButton(onClick = onReturn, content = HostVoiceBannerLabels.waitingReturnLabel)
                    // Same as the call screen's Cancel while waiting.
                    TextButton(onClick = { s.end("Link cancelled.") }, content = HostVoiceBannerLabels.cancelLinkLabel)
                }
                VoiceState.HANDSHAKING, VoiceState.CONNECTING, VoiceState.CONNECTED ->
                    TextButton(onClick = onReturn, content = HostVoiceBannerLabels.inCallReturnLabel)
                // INCOMING; IDLE and ENDED returned above.
                else -> {
                    TextButton(onClick = { s.accept() }, content = HostVoiceBannerLabels.acceptLabel)
                    TextButton(onClick = { s.decline() }, content = HostVoiceBannerLabels.declineLabel)
                }
            }
        }
    }
}
