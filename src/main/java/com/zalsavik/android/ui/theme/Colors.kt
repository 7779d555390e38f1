package com.zalsavik.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * App palette: a light canvas (the splash's #F1F2F6) with dark ink, white surfaces, and distinct
 * accent (green), cyan, gold and danger (red) hues.
 */
object AppColors {
    /** Screen background. */
    val canvas = Color(0xFFF1F2F6)
    /** Primary text and icons. */
    val ink = Color(0xFF15171D)
    /** Cards, dialogs, bars and fields. */
    val surface = Color(0xFFFFFFFF)
    /** Avatars and selected tab items. */
    val surfaceAlt = Color(0xFFE2E5EC)
    /** Secondary text. */
    val muted = Color(0xFF5D6272)
    /** Placeholders and inactive text. */
    val disabled = Color(0xFF9EA3B0)
    /** Accent text (status, read ticks, confirmations). */
    val accentInk = Color(0xFF0F7356)
    /** Accent strokes (spinners, focused borders). */
    val accentLine = Color(0xFF1A9E77)
    /** Errors, destructive actions and hang-up. */
    val danger = Color(0xFFC62F3A)
    /** Secondary highlight, such as the Clear action. */
    val gold = Color(0xFF9A6408)
    /** Contact actions and icons. */
    val cyan = Color(0xFF0A7FA3)
    /** Highest-emphasis text. */
    val bright = Color(0xFF0A0B0F)
    /** List panels. */
    val panel = Color(0xFFFAFBFC)
    /** Dividers and outlines. */
    val hairline = Color(0xFFD8DBE3)
}

/** Chat thread palette. */
object ChatColors {
    /** Thread background. */
    val background = Color(0xFFE8EBF1)
    /** Incoming message bubble. */
    val bubbleIn = Color(0xFFFFFFFF)
    /** Outgoing message bubble. */
    val bubbleOut = Color(0xFFD5F0E4)
    /** Tick of a read message. */
    val tickRead = Color(0xFF1F74D4)
    /** Tick of a sent or delivered message. */
    val tickGrey = Color(0xFF8A8F9C)
}
