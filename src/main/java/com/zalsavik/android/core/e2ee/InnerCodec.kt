/*
 * Converts InnerPayload values to and from UTF-8 JSON bytes, naming each variant in a "t" field.
 */
package com.zalsavik.android.core.e2ee

import kotlinx.serialization.json.Json

object InnerCodec {
    private val json = Json {
        classDiscriminator = "t"
        ignoreUnknownKeys = true
    }
    fun encode(payload: InnerPayload): ByteArray =
        json.encodeToString(InnerPayload.serializer(), payload).toByteArray()

    /**
     * Returns null instead of throwing when the JSON is malformed or names an unknown type.
     */
    fun decode(bytes: ByteArray): InnerPayload? = runCatching {
        json.decodeFromString(InnerPayload.serializer(), bytes.decodeToString())
    }.getOrNull()
}
