// Stand-in for the phone's AndroidKeyStore, which Robolectric lacks: an in-memory JCA provider of that name,
// installed by the host side (the tests and the run launcher) before the activity starts.
package com.zalsavik.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Robolectric has no AndroidKeyStore.  This JCA provider of that name is just enough for androidx.security
 * (MasterKey.Builder ... AES256_GCM, EncryptedSharedPreferences/Tink): an in-memory KeyStore, and an AES
 * KeyGenerator that takes a KeyGenParameterSpec and stores the key under its alias.  Ciphers come from the
 * JVM's own providers, which accept the plain AES SecretKey.
 */
class FakeAndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for JVM tests") {
    init {
        put("KeyStore.AndroidKeyStore", FakeKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", FakeAesKeyGeneratorSpi::class.java.name)
        put("KeyGenerator.HmacSHA256", FakeAesKeyGeneratorSpi::class.java.name)
    }

    companion object {
        internal val keys: MutableMap<String, SecretKey> = Collections.synchronizedMap(LinkedHashMap())

        /** (Re)install a fresh provider: Security is JVM-wide, Robolectric sandboxes are not. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            keys.clear()
            Security.addProvider(FakeAndroidKeyStoreProvider())
        }
    }
}

class FakeKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = FakeAndroidKeyStoreProvider.keys
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String?): Certificate? = null
    override fun engineGetCreationDate(alias: String?): Date? = if (alias != null && alias in keys) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = alias in keys
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
    override fun engineIsCertificateEntry(alias: String?): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate?): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}

class FakeAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    override fun engineInit(random: SecureRandom?) = throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("not a KeyGenParameterSpec: $params")
    }
    override fun engineGenerateKey(): SecretKey {
        val s = checkNotNull(spec)
        val gen = KeyGenerator.getInstance("AES")   // the JVM's own (SunJCE)
        gen.init(if (s.keySize > 0) s.keySize else 256)
        return gen.generateKey().also { FakeAndroidKeyStoreProvider.keys[s.keystoreAlias] = it }
    }
}
