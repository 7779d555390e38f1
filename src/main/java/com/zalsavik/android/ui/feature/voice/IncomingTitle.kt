/*
 * Picks an incoming call's title: the peer code, or a fallback when it is null or empty.
 */
package com.zalsavik.android.ui.feature.voice

internal fun incomingCallerTitle(peerCode: String?): String =
    if (peerCode.isNullOrEmpty()) "Unknown caller" else peerCode
