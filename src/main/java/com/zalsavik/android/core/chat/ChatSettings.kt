package com.zalsavik.android.core.chat

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The chat-retention setting, applied to Permanent contacts' chats.
 * Persisted in plain SharedPreferences.
 */
object ChatSettings {
    /** `(label, seconds)` options: 2 h / 1 d / 3 d / 7 d. */
    val OPTIONS: List<Pair<String, Long>> = listOf(
        "2 hours" to 2L * 3600,
        "1 day" to 24L * 3600,
        "3 days" to 3L * 24 * 3600,
        "7 days" to 7L * 24 * 3600,
    )

    /** Default: 2 hours. */
    const val DEFAULT_SECONDS: Long = 2L * 3600

    private const val PREFS = "zalsavik_settings"
    private const val KEY = "chat.retention.seconds"

    private var prefs: SharedPreferences? = null

    /**
     * Starts at the default, so reads before ensure still get 7200 seconds.
     */
    private val _retention = MutableStateFlow(DEFAULT_SECONDS)
    /** Current retention window in seconds (default 7 200). */
    val retention: StateFlow<Long> = _retention

    fun ensure(context: Context) {
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        val saved = p.getLong(KEY, DEFAULT_SECONDS)
        // A stored zero or negative value falls back to the default.
        _retention.value = if (saved > 0) saved else DEFAULT_SECONDS
    }

    /** Set retention (seconds) and prune stored chats to the new window. */
    fun setRetention(seconds: Long) {
        // Set before pruning so pruneNow reads the new window.
        _retention.value = seconds
        prefs?.edit()?.putLong(KEY, seconds)?.apply()
        // Shrinking the window removes older permanent-contact messages immediately.
        ChatHistoryStore.pruneNow()
    }
}
