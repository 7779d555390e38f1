package com.zalsavik.android.core.e2ee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The E2EE-inner payload. Encoded as JSON by [InnerCodec], with `t` as the type discriminator.
 */
@Serializable
sealed interface InnerPayload {
    /** `{"t":"text","x":"…"}` */
    @Serializable @SerialName("text")
    data class Text(val x: String) : InnerPayload

    /** `t` = "media"; all four fields are required. */
    @Serializable @SerialName("media")
    data class Media(
        val x: String,
        val m: String,
        val n: String,
        val k: String,
    ) : InnerPayload

    /** `t` = "sync"; `code` is optional. */
    @Serializable @SerialName("sync")
    data class Sync(val code: String? = null) : InnerPayload
}
