/*
 * Generates and checks five-character tokens made of one letter from a restricted alphabet
 * followed by four digits, and hashes them with SHA-256. Input is first normalized by uppercasing,
 * dropping non-alphanumerics and truncating to LENGTH, so clientHash of " a12-34" hashes "A1234".
 * Validation checks the length, then the letter prefix, then the digit suffix. The only shared
 * state is the SecureRandom used by generatePotp.
 */
package com.zalsavik.android.core

import java.security.MessageDigest
import java.security.SecureRandom

/// Permanent token: 5 chars = 1 uppercase letter + 4 digits.
object Token {
    const val LENGTH = 5
    const val POTP_LENGTH = 5

    private const val DIGITS = "0123456789"
    // Letters that can't be confused with digits (no B, D, I, O).
    private const val LETTERS = "ACEFGHJKLMNPQRSTUVWXYZ"
    private const val LETTER_COUNT = 1
    private const val POTP_LETTER_COUNT = 1

    private val random = SecureRandom()

    fun normalize(value: String): String {
        val filtered = value.uppercase().filter { it.isLetterOrDigit() }
        // Longer input is cut without notice, so "A12345" becomes "A1234"; shorter input stays
        // short and then fails isValid.
        return filtered.take(LENGTH)
    }

    fun normalizeAny(value: String): String {
        val filtered = value.uppercase().filter { it.isLetterOrDigit() }
        return filtered.take(LENGTH)
    }

    fun isValid(token: String): Boolean {
        if (token.length != LENGTH) {
            return false
        }
        val letterPart = token.take(LETTER_COUNT)
        val digitPart = token.drop(LETTER_COUNT)
        return letterPart.all { it in LETTERS } &&
            digitPart.all { it in DIGITS }
    }

    fun isPotp(token: String): Boolean {
        if (token.length != POTP_LENGTH) {
            return false
        }
        val letterPart = token.take(POTP_LETTER_COUNT)
        val digitPart = token.drop(POTP_LETTER_COUNT)
        return letterPart.all { it in LETTERS } &&
            digitPart.all { it in DIGITS }
    }

    fun isAny(token: String): Boolean = isValid(token)

    fun generatePotp(): String {
        val letters = List(POTP_LETTER_COUNT) { LETTERS[random.nextInt(LETTERS.length)] }
        // The digit count is LENGTH minus the letter count, which gives four digits after the one
        // letter.
        val digits = List(LENGTH - POTP_LETTER_COUNT) { DIGITS[random.nextInt(DIGITS.length)] }
        return (letters + digits).joinToString("")
    }

    fun clientHash(code: String): String = sha256Hex(normalizeAny(code))

    fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters long.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
