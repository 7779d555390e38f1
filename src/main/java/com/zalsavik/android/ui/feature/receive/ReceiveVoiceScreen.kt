package com.zalsavik.android.ui.feature.receive

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.zalsavik.android.core.voice.HostVoice
import com.zalsavik.android.ui.feature.voice.VoiceScreen

/** Host side of a voice call: shows the host's voice session. */
@Composable
fun ReceiveVoiceScreen(onHome: () -> Unit) {
    val context = LocalContext.current
    // remember calls ensure once while this screen stays composed, not on every recomposition.
    val session = remember { HostVoice.ensure(context) }
    VoiceScreen(session = session, onHome = onHome)
}
