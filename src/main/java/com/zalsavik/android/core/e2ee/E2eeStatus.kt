package com.zalsavik.android.core.e2ee

/**
 * Outcome of establishing an encrypted session with a chat peer.
 */
enum class E2eeStatus {
    /**
     * Ordinals follow declaration order, so reordering changes ordinal and compareTo results.
     */
    IDLE,
    REGISTERING,
    ESTABLISHING,
    ENCRYPTED,
    IDENTITY_CHANGED,
    UNSUPPORTED,
}
