package com.zalsavik.android.core.potp

/** Host kind for the voice POTP variant. */
const val POTP_KIND_VOICE = "voice"

/** Host kind for the chat POTP variant. */
const val POTP_KIND_CHAT = "chat"
