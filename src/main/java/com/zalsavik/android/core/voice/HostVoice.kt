package com.zalsavik.android.core.voice

import android.content.Context
import com.zalsavik.android.core.e2ee.DeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The always-available host "start a call" entry. Holds the single host voice
 * session, run on its own supervisor scope on Dispatchers.Default.
 */
object HostVoice {

    private var scope: CoroutineScope? = null
    private val _session = MutableStateFlow<VoiceSession?>(null)
    val sessionFlow: StateFlow<VoiceSession?> = _session
    fun session(): VoiceSession? = _session.value

    /** Host a call now; reuse the live host session if one exists. */
    fun ensure(context: Context): VoiceSession {
        // An ended call is cleared first; otherwise ensure() would hand it back instead of hosting
        // anew.
        resetIfEnded()
        _session.value?.let { return it }
        // A SupervisorJob keeps one failing child coroutine from cancelling the rest of the
        // session.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The application context is held so the singleton does not retain an Activity.
        val app = context.applicationContext
        val store = DeviceStore.get(context)
        val session = VoiceSession(app, "host", store, s)
        // Both are published before starting, so session() already returns it during startup.
        scope = s; _session.value = session
        session.startHost()
        return session
    }

    /** A fresh Ended host call reads as not-in-a-call; clear so the next press re-hosts. */
    fun resetIfEnded() {
        val s = _session.value ?: return
        if (s.view.value.state == VoiceState.ENDED) {
            _session.value = null; scope = null
        }
    }

    /**
     * Ends any current session, then starts a host session for the given link
     * and host ticket.
     */
    fun adopt(
        context: Context, linkId: String, hostTicket: String,
        secret: String, expiresAt: Double, otp: String?,
    ): VoiceSession {
        // Unlike ensure(), this always replaces the current session, even a live one.
        _session.value?.end("Call ended.")
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = context.applicationContext
        val store = DeviceStore.get(context)
        val session = VoiceSession(app, "host", store, s)
        scope = s; _session.value = session
        session.startHostWith(linkId, hostTicket, secret, expiresAt, otp)
        return session
    }
}
