/*
 * Serializable wrapper that holds one envelope as a single string field.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

@Serializable
data class EnvelopeBody(val envelope: String)
