package com.zalsavik.android.core.calls

/** Call kinds / directions / statuses. */
const val CALL_KIND_VOICE = "voice"
const val CALL_KIND_CHAT = "chat"

const val CALL_DIRECTION_OUTGOING = "outgoing"
const val CALL_DIRECTION_INCOMING = "incoming"

/**
 * An entry still in this state at the next ensure becomes cancelled.
 */
const val CALL_STATUS_STARTED = "started"
const val CALL_STATUS_ANSWERED = "answered"
const val CALL_STATUS_DECLINED = "declined"
const val CALL_STATUS_MISSED = "missed"
const val CALL_STATUS_CANCELLED = "cancelled"
