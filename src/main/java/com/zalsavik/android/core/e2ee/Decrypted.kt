package com.zalsavik.android.core.e2ee

/** Result of opening an incoming message. */
sealed interface Decrypted {
    data class Text(val text: String) : Decrypted
    data class Media(val dataUrl: String, val mime: String, val name: String, val kind: String) : Decrypted
    data class Sync(val code: String?) : Decrypted
    /**
     * Carries no data, so every duplicate result is the same instance.
     */
    data object Duplicate : Decrypted
    /** A message that could not be decrypted; [identityChanged] tells whether the peer's identity changed. */
    data class Undecryptable(val identityChanged: Boolean) : Decrypted
}
