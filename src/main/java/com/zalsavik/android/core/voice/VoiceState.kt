package com.zalsavik.android.core.voice

/** Lifecycle states of a voice call. */
enum class VoiceState {
    /**
     * IDLE is the initial state, and VoiceView defaults to it.
     */
    IDLE,
    CREATING_LINK,
    WAITING,
    INCOMING,
    HANDSHAKING,
    CONNECTING,
    CONNECTED,
    ENDED,
}
