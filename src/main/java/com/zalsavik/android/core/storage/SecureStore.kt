/*
 * Stores strings in an encrypted SharedPreferences file, with keys encrypted by AES256-SIV and
 * values by AES256-GCM under an AES256-GCM master key.
 */
package com.zalsavik.android.core.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SecureStore(context: Context, fileName: String = FILE_NAME) {

    private companion object {
        const val FILE_NAME = "zalsavik_secure"
    }

    private val prefs: SharedPreferences = run {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            fileName,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun put(key: String, value: String) {
        // apply writes in the background, so a disk failure is not reported to the caller.
        prefs.edit().putString(key, value).apply()
    }

    fun get(key: String): String? = prefs.getString(key, null)

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    /**
     * Entries holding non-string values are skipped instead of failing the whole read.
     */
    fun all(): Map<String, String> = prefs.all.mapNotNull { (k, v) ->
        (v as? String)?.let { k to it }
    }.toMap()

    fun removeWhere(prefix: String) {
        val editor = prefs.edit()
        // An empty prefix matches every key, and all removals commit together in one apply.
        prefs.all.keys.filter { it.startsWith(prefix) }.forEach { editor.remove(it) }
        editor.apply()
    }
}
