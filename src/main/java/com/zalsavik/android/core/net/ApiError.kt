package com.zalsavik.android.core.net

/** Error returned by the API, with an optional HTTP status. */
class ApiError(override val message: String, val status: Int? = null) : Exception(message) {
    /** Maps known API error messages to user-facing text. */
    val userMessage: String get() {
        // Lowercased so the phrase checks ignore case.
        val m = message.lowercase()
        // First matching substring wins, so order matters; unmatched messages pass through
        // unchanged.
        return when {
            "expired" in m -> "This code has expired."
            "sudah dipakai" in m || "in use" in m -> "This code is invalid or already used."
            "not found" in m -> "This code is invalid."
            "terlalu banyak" in m -> "Too many attempts, try again later."
            else -> message
        }
    }
}
