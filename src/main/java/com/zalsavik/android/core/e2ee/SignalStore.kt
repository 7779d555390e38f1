/*
 * Keeps a libsignal device identity, prekeys, signed and Kyber prekeys, 1:1 sessions and group
 * sender keys as base64 strings in a SecureStore, so one object serves as both the protocol store
 * and the sender-key store. Each entry lives under a prefix plus either a numeric id or an address
 * rendered as "name.deviceId". Single lookups are direct gets, and list methods scan prefs.all()
 * by prefix. The private constructor is reached through loadOrCreate, which reads the identity and
 * registration id or generates and saves them on first run.
 */
package com.zalsavik.android.core.e2ee

import android.util.Base64
import com.zalsavik.android.core.storage.SecureStore
import java.util.UUID
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.groups.state.SenderKeyStore
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.protocol.util.KeyHelper

/**
 * Persistent Signal identity + stores. Implements [E2eeStore] for 1:1
 * libsignal sessions plus `SenderKeyStore` for Sender Keys group messaging, backed by
 * [SecureStore]. Keys are stored as base64. A
 * device-bound identity + registration id are generated once on first run.
 */
class SignalStore private constructor(
    private val prefs: SecureStore,
    private val identity: IdentityKeyPair,
    private val registrationId: Int,
) : E2eeStore, SenderKeyStore {

    override fun getIdentityKeyPair(): IdentityKeyPair = identity
    override fun getLocalRegistrationId(): Int = registrationId

    /**
     * The new key is written before comparing. REPLACED_EXISTING comes back only when a different
     * key was already stored; a first save or the same key gives NEW_OR_UNCHANGED.
     */
    override fun saveIdentity(address: SignalProtocolAddress, identityKey: IdentityKey): IdentityKeyStore.IdentityChange {
        val k = "$P_IDENTITY${addressKey(address)}"
        val existing = prefs.get(k)
        prefs.put(k, encode(identityKey.serialize()))
        return if (existing != null && !IdentityKey(decode(existing)).equals(identityKey)) {
            IdentityKeyStore.IdentityChange.REPLACED_EXISTING
        } else {
            IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
        }
    }

    override fun isTrustedIdentity(
        address: SignalProtocolAddress,
        identityKey: IdentityKey,
        direction: IdentityKeyStore.Direction,
    ): Boolean {
        // Direction is ignored. An unknown address is accepted, and a known one must equal the
        // stored key exactly.
        val known = getIdentity(address) ?: return true  // TOFU
        return known == identityKey
    }

    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? =
        prefs.get("$P_IDENTITY${addressKey(address)}")?.let { IdentityKey(decode(it)) }

    override fun removeIdentity(address: SignalProtocolAddress) {
        prefs.remove("$P_IDENTITY${addressKey(address)}")
    }

    /**
     * A key such as "prekey.17" yields 17; a suffix that is not an integer is dropped by
     * toIntOrNull.
     */
    override fun allPreKeyIds(): List<Int> =
        prefs.all().keys.filter { it.startsWith(P_PREKEY) }.mapNotNull { it.removePrefix(P_PREKEY).toIntOrNull() }

    /**
     * A missing id throws InvalidKeyIdException instead of returning null. The signed and Kyber
     * loaders below do the same.
     */
    override fun loadPreKey(id: Int): PreKeyRecord =
        prefs.get("$P_PREKEY$id")?.let { PreKeyRecord(decode(it)) }
            ?: throw InvalidKeyIdException("no prekey $id")
    override fun storePreKey(id: Int, record: PreKeyRecord) = prefs.put("$P_PREKEY$id", encode(record.serialize()))
    override fun containsPreKey(id: Int): Boolean = prefs.get("$P_PREKEY$id") != null
    override fun removePreKey(id: Int) = prefs.remove("$P_PREKEY$id")

    override fun loadSignedPreKey(id: Int): SignedPreKeyRecord =
        prefs.get("$P_SIGNED$id")?.let { SignedPreKeyRecord(decode(it)) }
            ?: throw InvalidKeyIdException("no signed prekey $id")
    /**
     * Every record under the signed prefix is decoded, in the order prefs.all() yields them.
     */
    override fun loadSignedPreKeys(): MutableList<SignedPreKeyRecord> =
        prefs.all().filterKeys { it.startsWith(P_SIGNED) }.values.map { SignedPreKeyRecord(decode(it)) }.toMutableList()
    override fun storeSignedPreKey(id: Int, record: SignedPreKeyRecord) = prefs.put("$P_SIGNED$id", encode(record.serialize()))
    override fun containsSignedPreKey(id: Int): Boolean = prefs.get("$P_SIGNED$id") != null
    override fun removeSignedPreKey(id: Int) = prefs.remove("$P_SIGNED$id")

    // Kyber KEM prekeys.
    override fun loadKyberPreKey(id: Int): KyberPreKeyRecord =
        prefs.get("$P_KYBER$id")?.let { KyberPreKeyRecord(decode(it)) }
            ?: throw InvalidKeyIdException("no kyber prekey $id")
    override fun loadKyberPreKeys(): MutableList<KyberPreKeyRecord> =
        prefs.all().filterKeys { it.startsWith(P_KYBER) }.values.map { KyberPreKeyRecord(decode(it)) }.toMutableList()
    override fun storeKyberPreKey(id: Int, record: KyberPreKeyRecord) = prefs.put("$P_KYBER$id", encode(record.serialize()))
    override fun containsKyberPreKey(id: Int): Boolean = prefs.get("$P_KYBER$id") != null
    // Used Kyber prekeys are not removed.
    override fun markKyberPreKeyUsed(id: Int, signedPreKeyId: Int, baseKey: ECPublicKey) = Unit

    /**
     * A missing session yields a fresh empty SessionRecord, whereas loadExistingSessions throws
     * NoSessionException at the first address with nothing stored.
     */
    override fun loadSession(address: SignalProtocolAddress): SessionRecord =
        prefs.get("$P_SESSION${addressKey(address)}")?.let { SessionRecord(decode(it)) } ?: SessionRecord()
    override fun loadExistingSessions(addresses: List<SignalProtocolAddress>): MutableList<SessionRecord> =
        addresses.map {
            prefs.get("$P_SESSION${addressKey(it)}")?.let { s -> SessionRecord(decode(s)) }
                ?: throw NoSessionException("no session for $it")
        }.toMutableList()
    override fun getSubDeviceSessions(name: String): List<Int> = emptyList()
    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) = prefs.put("$P_SESSION${addressKey(address)}", encode(record.serialize()))
    override fun containsSession(address: SignalProtocolAddress): Boolean = prefs.get("$P_SESSION${addressKey(address)}") != null
    override fun deleteSession(address: SignalProtocolAddress) = prefs.remove("$P_SESSION${addressKey(address)}")
    /**
     * For name "alice" this passes "session.alice.", the same form storeSession builds for each of
     * alice's devices, such as "session.alice.1".
     */
    override fun deleteAllSessions(name: String) = prefs.removeWhere("$P_SESSION$name.")

    // Sender Keys (SenderKeyStore)
    override fun storeSenderKey(sender: SignalProtocolAddress, distributionId: UUID, record: SenderKeyRecord) =
        prefs.put("$P_SENDER${addressKey(sender)}.$distributionId", encode(record.serialize()))
    /**
     * The key joins sender address and distribution id, as "senderkey.alice.1.<uuid>". Null is
     * returned when nothing is stored.
     */
    override fun loadSenderKey(sender: SignalProtocolAddress, distributionId: UUID): SenderKeyRecord? =
        prefs.get("$P_SENDER${addressKey(sender)}.$distributionId")?.let { SenderKeyRecord(decode(it)) }

    /** Wipes session + prekey state. The identity is kept. */
    fun clearConversationState() {
        // Only the session and one-time prekey prefixes are passed here. Signed prekeys, Kyber
        // prekeys, sender keys, peer identities and the device identity stay in place.
        prefs.removeWhere(P_SESSION)
        prefs.removeWhere(P_PREKEY)
    }

    companion object {
        /**
         * Each prefix ends in a dot, so the id or address after it can be stripped with
         * removePrefix.
         */
        private const val P_IDENTITY = "identity."
        private const val P_PREKEY = "prekey."
        private const val P_SIGNED = "signedprekey."
        private const val P_KYBER = "kyberprekey."
        private const val P_SESSION = "session."
        private const val P_SENDER = "senderkey."
        /**
         * No entry prefix matches "device.", so the prefix scans never pick up these two entries.
         */
        private const val KEY_IDENTITY = "device.identity"
        private const val KEY_REGISTRATION = "device.registrationId"

        /** Load the existing device identity or create a fresh one. */
        fun loadOrCreate(prefs: SecureStore): SignalStore {
            val storedId = prefs.get(KEY_IDENTITY)
            val storedRegId = prefs.get(KEY_REGISTRATION)
            // Both values must be present. If only one is stored, a new pair and registration id
            // are generated and both entries overwritten.
            if (storedId != null && storedRegId != null) {
                // toInt throws NumberFormatException if the stored registration value is not
                // numeric.
                return SignalStore(prefs, IdentityKeyPair(decode(storedId)), storedRegId.toInt())
            }
            val pair = IdentityKeyPair.generate()
            val regId = KeyHelper.generateRegistrationId(false)
            // Saving before returning makes the next loadOrCreate call take the branch that loads
            // the stored identity.
            prefs.put(KEY_IDENTITY, encode(pair.serialize()))
            prefs.put(KEY_REGISTRATION, regId.toString())
            return SignalStore(prefs, pair, regId)
        }

        /**
         * NO_WRAP keeps each value on one line with no newline characters, and decode uses the
         * same flag to read it back.
         */
        private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
        private fun decode(value: String): ByteArray = Base64.decode(value, Base64.NO_WRAP)
        /**
         * Name "alice" with device 2 gives "alice.2", which makes session keys like
         * "session.alice.2".
         */
        private fun addressKey(address: SignalProtocolAddress): String = "${address.name}.${address.deviceId}"
    }
}
