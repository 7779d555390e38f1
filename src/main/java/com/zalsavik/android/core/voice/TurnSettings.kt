/*
 * Keeps one TurnProfile in memory and mirrors it to storage, with the non-secret fields in a
 * private SharedPreferences file and the tokens, shared secret and password in SecureStore.
 * ensure() must run before anything is saved: it binds both stores once and loads the saved values
 * into the profile flow, falling back to defaults for missing or unrecognised entries. update()
 * applies a caller's transform, publishes the result and then writes every field back. Until
 * ensure() has run, the flow holds a default TurnProfile() and persist writes nothing, because
 * prefs and secure are still null.
 */
package com.zalsavik.android.core.voice

import android.content.Context
import android.content.SharedPreferences
import com.zalsavik.android.core.storage.SecureStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Persistent TURN settings (non-secret fields in SharedPreferences, secrets encrypted). */
object TurnSettings {
    private const val PREFS = "zalsavik_settings"
    private const val KEY_PROVIDER = "voice.turn.provider"
    private const val KEY_CF_KEY_ID = "voice.turn.cloudflare.keyId"
    /**
     * Keys named SK_ go to SecureStore and those named KEY_ go to SharedPreferences; persist keeps
     * the two groups apart.
     */
    private const val SK_CF_TOKEN = "voice.turn.cloudflare.apiToken"
    private const val KEY_COTURN_URLS = "voice.turn.coturn.urls"
    private const val KEY_COTURN_AUTH = "voice.turn.coturn.authMode"
    private const val KEY_COTURN_USER = "voice.turn.coturn.username"
    private const val SK_COTURN_SECRET = "voice.turn.coturn.sharedSecret"
    private const val SK_COTURN_PASSWORD = "voice.turn.coturn.password"

    /**
     * Both stay null until the first ensure(), and that null check is what makes ensure() run its
     * loading only once.
     */
    private var prefs: SharedPreferences? = null
    private var secure: SecureStore? = null

    private val _profile = MutableStateFlow(TurnProfile())
    val profile: StateFlow<TurnProfile> = _profile

    /**
     * Only the first call loads anything; later calls return at once, even with a different
     * Context. Missing entries become Cloudflare, Secret or an empty string.
     */
    fun ensure(context: Context) {
        if (prefs != null) return
        // Using the application context means the stores do not keep a reference to the caller's
        // Activity.
        val app = context.applicationContext
        val sharedPrefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val store = SecureStore(app)
        prefs = sharedPrefs
        secure = store
        _profile.value = TurnProfile(
            provider = enumOrNull<TurnProvider>(sharedPrefs.getString(KEY_PROVIDER, null)) ?: TurnProvider.Cloudflare,
            cloudflareKeyId = sharedPrefs.getString(KEY_CF_KEY_ID, "") ?: "",
            cloudflareApiToken = store.get(SK_CF_TOKEN).orEmpty(),
            coturnUrls = sharedPrefs.getString(KEY_COTURN_URLS, "") ?: "",
            coturnAuthMode = enumOrNull<CoturnAuthMode>(sharedPrefs.getString(KEY_COTURN_AUTH, null))
                ?: CoturnAuthMode.Secret,
            coturnSharedSecret = store.get(SK_COTURN_SECRET).orEmpty(),
            coturnUsername = sharedPrefs.getString(KEY_COTURN_USER, "") ?: "",
            coturnPassword = store.get(SK_COTURN_PASSWORD).orEmpty(),
        )
    }

    /**
     * The new value is published before it is written, so collectors see it at once; the
     * SharedPreferences write goes through apply(), which does not block.
     */
    fun update(transform: (TurnProfile) -> TurnProfile) {
        val next = transform(_profile.value)
        _profile.value = next
        persist(next)
    }

    private fun persist(p: TurnProfile) {
        prefs?.edit()
            ?.putString(KEY_PROVIDER, p.provider.name)
            ?.putString(KEY_CF_KEY_ID, p.cloudflareKeyId)
            ?.putString(KEY_COTURN_URLS, p.coturnUrls)
            ?.putString(KEY_COTURN_AUTH, p.coturnAuthMode.name)
            ?.putString(KEY_COTURN_USER, p.coturnUsername)
            ?.apply()
        secure?.put(SK_CF_TOKEN, p.cloudflareApiToken)
        secure?.put(SK_COTURN_SECRET, p.coturnSharedSecret)
        secure?.put(SK_COTURN_PASSWORD, p.coturnPassword)
    }

    /**
     * Maps a stored name back to an enum constant. The match is case-sensitive: "Coturn" gives
     * TurnProvider.Coturn, while "coturn", "" or null give null, so ensure() falls back to its
     * default.
     */
    private inline fun <reified T : Enum<T>> enumOrNull(name: String?): T? =
        name?.takeIf { it.isNotEmpty() }?.let { runCatching { enumValueOf<T>(it) }.getOrNull() }
}
