/*
 * Holds a single boolean typing flag in a serializable data class.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

/**
 * Serializes to an object with one boolean field named typing.
 */
@Serializable
public data class TypingBody(val typing: Boolean)
