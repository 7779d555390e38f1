package com.zalsavik.android.core.e2ee

import org.signal.libsignal.protocol.ServiceId
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID

/**
 * Addressing helpers: the libsignal ACI of a chat side is derived from its `token` and `role`.
 */
object E2eeAddress {
    /** Fixed device id. */
    const val DEVICE_ID: Int = 1

    /**
     * The `ServiceId.Aci` (UUID whose 16 bytes are `SHA-256("vaultline:<token>:<role>").prefix(16)`) for a
     * `(token, role)` chat side.
     */
    fun aci(token: String, role: String): ServiceId.Aci {
        // Any change to this string format changes every derived address.
        val digest = MessageDigest.getInstance("SHA-256").digest("vaultline:$token:$role".toByteArray(Charsets.UTF_8))
        val prefix = digest.copyOf(16)
        val buffer = ByteBuffer.wrap(prefix)
        // Big-endian reads: bytes 0–7 form the most significant half, bytes 8–15 the least.
        return ServiceId.Aci(UUID(buffer.getLong(), buffer.getLong()))
    }
}
