package com.zalsavik.android.core.voice

/** coturn REST-secret mode vs static username/password. */
enum class CoturnAuthMode(val label: String) {
    /**
     * label is display text only; build() takes the mode as a raw string.
     */
    Secret("Shared secret"),
    Static("Username & password");
}
