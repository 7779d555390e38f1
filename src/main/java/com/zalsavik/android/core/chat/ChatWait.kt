package com.zalsavik.android.core.chat

/**
 * Shared state for waiting on the chat-host: the host waiting code and the
 * pending entry id.
 *
 * `@Volatile` on both so that a write from one thread is visible to readers
 * on other threads.
 */
internal object ChatWait {
    /**
     * Fields update independently; a reader can see one changed while the other is not.
     */
    @Volatile var hostWaitingCode: String? = null
    @Volatile var pendingEntryId: String? = null
}
