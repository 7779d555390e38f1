package com.zalsavik.android.core.potp

import com.zalsavik.android.core.Token

object PotpCodes {
    /** True if `code` is one of my own POTP codes (voice or chat), trimmed and case-insensitive. */
    fun isOwn(code: String, voiceCode: String?, chatCode: String?): Boolean {
        val c = code.trim()
        val v = voiceCode?.trim()
        val t = chatCode?.trim()
        // A null own code never matches, since equals against null is false.
        return c.equals(v, ignoreCase = true) || c.equals(t, ignoreCase = true)
    }

    /** Own chat code, trimmed, uppercased and validated; null if invalid. */
    fun ownChatCode(chatCode: String?): String? {
        // Null and invalid input both give null, e.g. " ab " is checked as "AB".
        val c = chatCode?.trim()?.uppercase() ?: return null
        return if (Token.isValid(c)) c else null
    }
}
