/*
 * Message-only exception that HostHandshake throws when a handshake step fails.
 */
package com.zalsavik.android.core.voice

class HandshakeError(message: String) : Exception(message)
