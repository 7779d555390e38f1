package com.zalsavik.android.core.voice

/**
 * Presence is polled every 3000 ms, which is 3 seconds.
 */
private const val PRESENCE_POLL_MS = 3000L
