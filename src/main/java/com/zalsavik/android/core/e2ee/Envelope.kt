/*
 * Encodes and decodes the JSON message envelope. parse accepts only version 1 "msg" envelopes that
 * have a non-empty id, a non-empty body and a c of 1 or 3, and returns null for anything else,
 * including malformed JSON.
 */
package com.zalsavik.android.core.e2ee

import java.security.SecureRandom
import kotlinx.serialization.json.Json

/**
 * Envelope wire codec (fields v, t, id, c, b).
 */
object Envelope {
    private val json = Json { encodeDefaults = true }

    fun serialize(envelope: WireEnvelope): String = json.encodeToString(WireEnvelope.serializer(), envelope)

    fun parse(raw: String): WireEnvelope? {
        // Decode errors become null instead of being thrown.
        val envelope = runCatching { json.decodeFromString(WireEnvelope.serializer(), raw) }.getOrNull() ?: return null
        if (envelope.v != 1 || envelope.t != "msg") return null
        if (envelope.id.isEmpty() || (envelope.c != 1 && envelope.c != 3)) return null
        if (envelope.b.isEmpty()) return null
        return envelope
    }

    /** Random 16-byte hex id. */
    fun randomId(): String = ByteArray(16).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }
}
