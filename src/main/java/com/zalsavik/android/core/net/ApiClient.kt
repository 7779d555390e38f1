/*
 * Wraps each server endpoint as a suspend function that encodes a request body with
 * kotlinx.serialization, sends it through the private `send`, and decodes the reply text into a
 * typed result. Every call shares one Json configuration, one JSON media type and one OkHttp
 * client. `send` joins AppConfig.apiBase with the path, adds a bearer header when a token is
 * given, and runs the blocking call on the IO dispatcher. It turns any non-2xx reply into ApiError
 * via `errorFrom`. A few wrappers soften failures: a 204 poll, a 409 bundle lookup and the
 * read-ack and typing posts.
 */
package com.zalsavik.android.core.net

import com.zalsavik.android.core.AppConfig
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// HTTP + JSON wire I/O.
object ApiClient {

    /**
     * ignoreUnknownKeys lets decoding skip fields these models do not declare, and encodeDefaults
     * writes default-valued properties into request bodies.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    /**
     * One client serves every call, with a 15 second connect timeout and a 30 second read timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // ── OTP ────────────────────────────────────────────────────────────────
    // kind is sent as its lowercase wire value ("chat"/"voice"), not the
    // enum constant name.
    suspend fun createOtp(kind: OtpKind = OtpKind.CHAT): CreatedOtp {
        val body = json.encodeToString(CreateOtpBody.serializer(), CreateOtpBody(kind.name.lowercase()))
        // Only the body text, `.second`, is decoded, because `send` has already thrown on any
        // non-2xx status.
        return json.decodeFromString(CreatedOtp.serializer(), send("POST", "/otp", body).second)
    }

    suspend fun resolveOtp(otp: String): OtpInfo =
        json.decodeFromString(OtpInfo.serializer(), send("GET", "/otp/$otp").second)

    // ── Sessions ───────────────────────────────────────────────────────────
    suspend fun createSession(token: String, ttlSeconds: Int = AppConfig.SESSION_TTL_SECONDS): SessionInfo {
        val body = json.encodeToString(CreateSessionBody.serializer(), CreateSessionBody(token, ttlSeconds))
        return json.decodeFromString(SessionInfo.serializer(), send("POST", "/sessions", body).second)
    }

    suspend fun joinSession(token: String, deviceId: Int?): JoinResult {
        // A null deviceId adds no query, while deviceId 3 gives
        // "/sessions/<token>/join?deviceId=3"; the body is always the literal "{}".
        val q = if (deviceId == null) "" else "?deviceId=$deviceId"
        return json.decodeFromString(JoinResult.serializer(), send("POST", "/sessions/$token/join$q", "{}").second)
    }
    /**
     * The reply is discarded, but an error status still surfaces as ApiError.
     */
    suspend fun closeSession(token: String, role: String) { send("POST", "/sessions/$token/close?role=$role") }
    // Returns null when the server answers 204.
    suspend fun pollNew(token: String, role: String, after: Int): Int? {
        val (status, body) = send("GET", "/sessions/$token/poll?role=$role&after=$after")
        // A 204 reply is checked before decoding because `send` hands back an empty string, which
        // cannot decode as PollBody.
        if (status == HttpURLConnection.HTTP_NO_CONTENT) return null
        return json.decodeFromString(PollBody.serializer(), body).n
    }

    // ── Messages ───────────────────────────────────────────────────────────
    suspend fun fetchEvents(token: String, role: String, after: Int): EventsPage =
        json.decodeFromString(EventsPage.serializer(), send("GET", "/sessions/$token/messages?role=$role&after=$after").second)

    suspend fun postEnvelope(token: String, role: String, envelope: String): Int {
        val body = json.encodeToString(EnvelopeBody.serializer(), EnvelopeBody(envelope))
        // Returns the id field of the server's EnvelopeAck.
        return json.decodeFromString(EnvelopeAck.serializer(), send("POST", "/sessions/$token/messages?role=$role", body).second).id
    }
    /**
     * runCatching swallows every failure, both ApiError and I/O errors, and `.let {}` drops the
     * Result so the function yields Unit and callers never see an error.
     */
    suspend fun postReadAck(token: String, role: String, ref: Int) = runCatching {
        val body = json.encodeToString(AckBody.serializer(), AckBody(ref, "read"))
        send("POST", "/sessions/$token/ack?role=$role", body)
    }.let {}
    /**
     * Same swallow-all handling as postReadAck.
     */
    suspend fun postTyping(token: String, role: String, typing: Boolean) = runCatching {
        val body = json.encodeToString(TypingBody.serializer(), TypingBody(typing))
        send("POST", "/sessions/$token/typing?role=$role", body)
    }.let {}

    // ── Prekey bundles ─────────────────────────────────────────────────────
    suspend fun publishBundle(token: String, role: String, bundle: PublishBundleBody) {
        // Sent as PUT; the reply body is ignored.
        send("PUT", "/sessions/$token/keys?role=$role", json.encodeToString(PublishBundleBody.serializer(), bundle))
    }
    suspend fun fetchBundleInfo(token: String, role: String): RemoteInfoWire? = try {
        // The nullable serializer maps a JSON null body to null, and a 409 status also yields
        // null; any other ApiError is rethrown.
        json.decodeFromString(RemoteInfoWire.serializer().nullable, send("GET", "/sessions/$token/keys/info?role=$role").second)
    } catch (e: ApiError) { if (e.status == HttpURLConnection.HTTP_CONFLICT) null else throw e }
    suspend fun fetchBundleConsume(token: String, role: String): RemoteBundleWire =
        json.decodeFromString(RemoteBundleWire.serializer(), send("GET", "/sessions/$token/keys?role=$role").second)

    // ── Voice ──────────────────────────────────────────────────────────────
    suspend fun createVoiceLink(secret: String): CreatedVoiceLink {
        val body = json.encodeToString(CreateVoiceLinkBody.serializer(), CreateVoiceLinkBody(secret))
        return json.decodeFromString(CreatedVoiceLink.serializer(), send("POST", "/api/voice/links", body).second)
    }
    suspend fun voiceJoinTicket(linkId: String): VoiceJoinTicket =
        json.decodeFromString(VoiceJoinTicket.serializer(), send("POST", "/api/voice/links/$linkId/join-ticket", "{}").second)
    suspend fun voiceLinkStatus(linkId: String): VoiceLinkStatus =
        json.decodeFromString(VoiceLinkStatus.serializer(), send("GET", "/api/voice/links/$linkId").second)
    /**
     * `body` is sent as given without encoding here, so callers must pass JSON text; it defaults
     * to "{}".
     */
    suspend fun voiceTurnCredentials(linkId: String, role: String, body: String = "{}"): TurnCredentials =
        json.decodeFromString(TurnCredentials.serializer(), send("POST", "/api/voice/links/$linkId/turn-credentials?role=$role", body).second)

    // ── POTP (/api/potp) ───────────────────────────────────────────────────
    suspend fun potpRegister(deviceHash: String, voiceHash: String, chatHash: String, identityKey: String? = null): PotpRegisterResult {
        val body = json.encodeToString(PotpRegisterBody.serializer(), PotpRegisterBody(deviceHash, voiceHash, chatHash, identityKey))
        return json.decodeFromString(PotpRegisterResult.serializer(), send("POST", "/api/potp/register", body).second)
    }
    /**
     * The token goes to `send` as auth, which becomes an "Authorization: Bearer <token>" header;
     * the other token-taking POTP calls below do the same.
     */
    suspend fun potpStatus(token: String): PotpStatus =
        json.decodeFromString(PotpStatus.serializer(), send("GET", "/api/potp/status", null, token).second)
    suspend fun potpExtend(token: String, kind: String, ttlSeconds: Int): PotpEntryResult {
        val body = json.encodeToString(PotpExtendBody.serializer(), PotpExtendBody(kind, ttlSeconds))
        return json.decodeFromString(PotpEntryResult.serializer(), send("POST", "/api/potp/extend", body, token).second)
    }
    suspend fun potpRefresh(token: String, kind: String, hash: String): PotpEntryResult {
        val body = json.encodeToString(PotpRefreshBody.serializer(), PotpRefreshBody(kind, hash))
        return json.decodeFromString(PotpEntryResult.serializer(), send("POST", "/api/potp/refresh", body, token).second)
    }
    /**
     * DELETE with kind in the path and no body.
     */
    suspend fun potpDeactivate(token: String, kind: String) { send("DELETE", "/api/potp/$kind", null, token) }
    internal suspend fun potpInbox(token: String): PotpInbox =
        json.decodeFromString(PotpInbox.serializer(), send("GET", "/api/potp/inbox", null, token).second)
    /**
     * Passes null auth, so no Authorization header is sent.
     */
    suspend fun potpResolve(codeHash: String): PotpResolve =
        json.decodeFromString(PotpResolve.serializer(), send("GET", "/api/potp/$codeHash", null, null).second)
    suspend fun potpChatStart(codeHash: String, sealed: String? = null): PotpChatStart {
        // Without a sealed value the body is the literal "{}" instead of an encoded
        // PotpChatStartBody.
        val body = if (sealed == null) "{}" else json.encodeToString(PotpChatStartBody.serializer(), PotpChatStartBody(sealed))
        return json.decodeFromString(PotpChatStart.serializer(), send("POST", "/api/potp/$codeHash/chat/start", body).second)
    }
    suspend fun potpVoiceStart(codeHash: String): PotpVoiceStart =
        json.decodeFromString(PotpVoiceStart.serializer(), send("POST", "/api/potp/$codeHash/voice/start", "{}").second)

    /**
     * The reified T lets decodeFromString find T's serializer, so no serializer argument is
     * needed.
     */
    private suspend inline fun <reified T> getJson(path: String, auth: String? = null): T =
        json.decodeFromString(send("GET", path, null, auth).second)
    /**
     * POST counterpart of getJson, with the same reified decoding.
     */
    private suspend inline fun <reified T> postJson(path: String, body: String, auth: String? = null): T =
        json.decodeFromString(send("POST", path, body, auth).second)

    // ── transport ──────────────────────────────────────────────────────────
    // OkHttp.execute is blocking, so the call runs on Dispatchers.IO.
    private suspend fun send(method: String, path: String, body: String? = null, auth: String? = null):
            Pair<Int, String> = withContext(Dispatchers.IO) {
        // The URL is plain string concatenation, so path must begin with "/" and carry any query
        // already built.
        val req = Request.Builder().url(AppConfig.apiBase + path).apply {
            if (auth != null) header("Authorization", "Bearer $auth")
            // PUT and POST send "{}" when body is null, DELETE sends no body, and any other method
            // string builds a GET.
            when (method) {
                "DELETE" -> delete()
                "PUT" -> put((body ?: "{}").toRequestBody(jsonMedia))
                "POST" -> post((body ?: "{}").toRequestBody(jsonMedia))
                else -> get()
            }
        }.build()
        // `use` closes the response. The body is read in full before the status check so an error
        // reply's text can feed errorFrom; a missing body becomes "".
        client.newCall(req).execute().use { resp ->
            val data = resp.body?.string() ?: ""
            // isSuccessful covers 200 through 299; anything else throws here.
            if (!resp.isSuccessful) throw errorFrom(resp.code, data)
            // The status is returned with the text so callers such as pollNew can branch on 204.
            resp.code to data
        }
    }

    /**
     * The message is the "detail" string of a JSON object body. If the body is not JSON, lacks
     * that key, or holds a non-primitive there, runCatching yields null and the fallback applies,
     * for example "Request failed (500)" for an HTML error page.
     */
    private fun errorFrom(status: Int, body: String): ApiError = ApiError(
        runCatching { json.parseToJsonElement(body).jsonObject["detail"]?.jsonPrimitive?.content }
            .getOrNull() ?: "Request failed ($status)",
        status,
    )
}
