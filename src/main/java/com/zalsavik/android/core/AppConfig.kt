package com.zalsavik.android.core

object AppConfig {
    /** The backend; the system property zalsavik.apiBase points it elsewhere (the host's own machine). */
    val apiBase: String = System.getProperty("zalsavik.apiBase") ?: "https://api-server.example"

    /**
     * 2 * 60 * 60 = 7200 seconds, two hours.
     */
    const val SESSION_TTL_SECONDS = 2 * 60 * 60
    const val MAX_MESSAGE_LENGTH = 4000
    const val POLL_INTERVAL_MS = 3000L
}
