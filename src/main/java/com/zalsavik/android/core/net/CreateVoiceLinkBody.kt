/*
 * Serializable payload whose only field is a secret string.
 */
package com.zalsavik.android.core.net

import kotlinx.serialization.Serializable

@Serializable
data class CreateVoiceLinkBody(val secret: String)
