package com.zalsavik.android.core.e2ee

import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.state.SignalProtocolStore

/**
 * libsignal's [SignalProtocolStore] plus the two extra operations the engine needs.
 */
interface E2eeStore : SignalProtocolStore {
    /** Ids of every stored pre-key. */
    fun allPreKeyIds(): List<Int>

    /** Drop a peer's stored identity key. */
    fun removeIdentity(address: SignalProtocolAddress)
}
