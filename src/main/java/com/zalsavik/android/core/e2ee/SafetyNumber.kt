package com.zalsavik.android.core.e2ee

import java.security.MessageDigest

/**
 * The safety-number verification string: a short displayable code both devices derive
 * identically from the two identity public keys.
 *
 * Function: `SHA-256(sort(pubA, pubB))`, displayed as 30 decimal digits in groups of 5.
 * Order-invariance comes from sorting the two identity-key blobs by their hex form before hashing.
 */
object SafetyNumber {
    /** Returns the formatted safety-number, e.g. "12345 67890 12345 67890 12345 67890". */
    fun compute(myIdentity: ByteArray, remoteIdentity: ByteArray): String {
        // Sorting by hex gives both devices the same order, so each side hashes the same bytes.
        val (a, b) = if (compareHex(myIdentity, remoteIdentity) < 0)
            myIdentity to remoteIdentity else remoteIdentity to myIdentity
        val digest = MessageDigest.getInstance("SHA-256").digest(a + b)
        // Each digest byte becomes a 3-digit group (000–255) until 30 digits are collected;
        // truncate to exactly 30 digits and render as 6×5.
        val sb = StringBuilder()
        var i = 0
        // Ten digest bytes give exactly 30 digits, so the loop stops at i = 10 and take() trims
        // nothing.
        while (sb.length < DIGITS && i < digest.size) {
            sb.append("%03d".format(digest[i].toInt() and 0xFF))
            i++
        }
        val decimal = sb.toString().take(DIGITS)
        return decimal.chunked(5).joinToString(" ")
    }

    private const val DIGITS = 30

    private fun compareHex(a: ByteArray, b: ByteArray): Int {
        val ha = a.joinToString("") { "%02x".format(it) }
        val hb = b.joinToString("") { "%02x".format(it) }
        // Equal keys compare as 0, and either order then hashes the same.
        return ha.compareTo(hb)
    }
}
