// Stand-in for the app's backend (AppConfig.apiBase), which cannot be reached here: a small in-memory
// HTTP + WebSocket server on 127.0.0.1, built on OkHttp's MockWebServer, written from the app's callers
// (core/net/ApiClient.kt and its wire classes, core/voice/VoiceSignaling.kt, core/potp, core/e2ee).
package com.zalsavik.backend

import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ServerSocketFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * In-memory backend: one-time codes (/otp), chat relay sessions (/sessions), voice links
 * (/api/voice/links, /ws/voice) and permanent codes (/api/potp). All state lives in this instance
 * and is guarded by one lock. Errors answer with their status and `{"detail": "..."}`.
 */
class StubBackend(
    private val turnSecret: String = DEFAULT_TURN_SECRET,
    private val turnUrl: String = "turn:127.0.0.1:3478",
) {
    private class HttpError(val status: Int, val detail: String) : Exception(detail)

    private class Otp(val code: String, val kind: String, val ref: String, val secret: String?, val expiresAt: Long)

    private class Event(val id: Int, val to: String, val json: JsonObject)

    private class Session(val token: String, var expiresAt: Long) {
        val createdAt: Long = System.currentTimeMillis()
        val connected = mutableMapOf("host" to false, "peer" to false)
        var peerDevice: Int? = null
        var closed = false
        val events = mutableListOf<Event>()
        var lastId = 0
        val delivered = mutableSetOf<Int>()
    }

    /** One role's published prekey bundle; handed-out one-time prekeys are never handed out again. */
    private class Bundle(val body: JsonObject, val prekeys: ArrayDeque<JsonObject>, val used: MutableSet<Int>)

    private class VoiceLink(val id: String, val secret: String, val expiresAt: Long, val hostTicket: String) {
        val peerTickets = mutableSetOf<String>()
        val sockets = mutableMapOf<String, WebSocket>()
        var ended = false
    }

    private class PotpCode(var hash: String, var active: Boolean, var expiresAt: Long)

    private class Device(val token: String, val deviceHash: String, val identityKey: String?) {
        val codes = mutableMapOf<String, PotpCode>()
        val inbox = mutableListOf<JsonObject>()
    }

    private val lock = Any()
    private val random = SecureRandom()
    private val otps = mutableMapOf<String, Otp>()
    private val sessions = mutableMapOf<String, Session>()
    private val bundles = mutableMapOf<String, MutableMap<String, Bundle>>() // token -> role -> bundle
    private val links = mutableMapOf<String, VoiceLink>()
    private val devices = mutableMapOf<String, Device>() // device token -> device
    private var inboxSeq = 0
    private var server: MockWebServer? = null

    /** Starts on 127.0.0.1 ([port] 0 picks a free one) and returns the base URL "http://127.0.0.1:PORT". */
    fun start(port: Int = 0): String {
        val s = MockWebServer()
        s.serverSocketFactory = NoDelaySockets
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer keeps every request for takeRequest(); drop them so a long run doesn't grow.
                while (s.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
                return handle(request)
            }
        }
        s.start(InetAddress.getByName("127.0.0.1"), port)
        server = s
        return "http://127.0.0.1:${s.port}"
    }

    fun shutdown() {
        synchronized(lock) { links.values.forEach { l -> l.sockets.values.forEach { it.close(1001, "server shutting down") }; l.sockets.clear() } }
        server?.shutdown()
        server = null
    }

    // ── HTTP ────────────────────────────────────────────────────────────────

    private fun handle(req: RecordedRequest): MockResponse {
        val url = req.requestUrl ?: return error(400, "Bad request")
        val p = url.pathSegments.filter { it.isNotEmpty() }
        val m = req.method ?: "GET"
        if (m == "GET" && p == listOf("ws", "voice")) return MockResponse().withWebSocketUpgrade(VoiceSocket())
        return try {
            val text = req.body.readUtf8()
            val body = if (text.isBlank()) JsonObject(emptyMap()) else
                runCatching { Json.parseToJsonElement(text).jsonObject }.getOrElse { throw HttpError(400, "Invalid JSON body") }
            val q = { name: String -> url.queryParameter(name) }
            val auth = req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
            synchronized(lock) { route(m, p, q, body, auth) }
        } catch (e: HttpError) {
            error(e.status, e.detail)
        } catch (e: Exception) {
            error(500, "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun route(m: String, p: List<String>, q: (String) -> String?, body: JsonObject, auth: String?): MockResponse {
        val n = p.size
        return when {
            // One-time codes
            m == "POST" && p == listOf("otp") -> createOtp(body)
            m == "GET" && n == 2 && p[0] == "otp" -> resolveOtp(p[1])
            // Chat sessions
            m == "POST" && p == listOf("sessions") -> createSession(body)
            n >= 3 && p[0] == "sessions" -> sessionRoute(m, p[1], p.drop(2), q, body)
            // Voice links
            m == "POST" && p == listOf("api", "voice", "links") -> createVoiceLink(body)
            n >= 4 && p[0] == "api" && p[1] == "voice" && p[2] == "links" -> voiceRoute(m, p[3], p.drop(4), q)
            // Permanent codes
            n >= 3 && p[0] == "api" && p[1] == "potp" -> potpRoute(m, p.drop(2), body, auth)
            else -> fail(404, "Not Found")
        }
    }

    // ── One-time codes ──────────────────────────────────────────────────────

    private fun createOtp(body: JsonObject): MockResponse {
        val kind = body.str("kind") ?: "chat"
        // A voice code belongs to a voice link (it carries the link id and the host's secret).
        if (kind != "chat") fail(422, "Only chat codes are minted here; voice codes come with /api/voice/links")
        val code = newCode()
        // The code is also the chat session's token: the session exists at once, the host then
        // creates (takes) it and the peer joins it.
        sessions[code] = Session(code, nowSec() + SESSION_TTL)
        val otp = Otp(code, "chat", code, null, nowSec() + CHAT_OTP_TTL)
        otps[code] = otp
        return ok(buildJsonObject { put("otp", code); put("kind", "chat"); put("expires_at", otp.expiresAt) })
    }

    private fun resolveOtp(raw: String): MockResponse {
        val otp = otps[raw.trim().uppercase()] ?: fail(404, "Code not found")
        if (otp.expiresAt <= nowSec()) fail(404, "Code expired")
        return ok(buildJsonObject {
            put("otp", otp.code); put("kind", otp.kind); put("ref", otp.ref)
            otp.secret?.let { put("secret", it) }
            put("expires_at", otp.expiresAt)
        })
    }

    /** A fresh code in Token's form (one letter, four digits), unused by live codes and sessions. */
    private fun newCode(): String {
        while (true) {
            val c = LETTERS[random.nextInt(LETTERS.length)] + (1..4).joinToString("") { random.nextInt(10).toString() }
            val o = otps[c]
            if (o != null && o.expiresAt > nowSec()) continue
            if (c in sessions) continue
            return c
        }
    }

    // ── Chat sessions ───────────────────────────────────────────────────────

    private fun createSession(body: JsonObject): MockResponse {
        val token = body.str("token")?.takeIf { it.isNotBlank() } ?: fail(422, "token is required")
        val ttl = body.int("ttl_seconds") ?: SESSION_TTL.toInt()
        val s = sessions.getOrPut(token) { Session(token, nowSec() + ttl) }
        if (s.closed) fail(410, "Session closed")
        if (expired(s)) fail(410, "Session expired")
        s.expiresAt = nowSec() + ttl
        val wasHere = s.connected["host"] == true
        s.connected["host"] = true
        // A peer that joined first (permanent-code chats) learns the host has arrived.
        if (!wasHere && s.connected["peer"] == true) emit(s, "peer", "sys", "host") { put("status", "joined") }
        return ok(sessionInfo(s))
    }

    private fun sessionRoute(m: String, token: String, rest: List<String>, q: (String) -> String?, body: JsonObject): MockResponse {
        val s = sessions[token]
        // Keys may be published before the session is created (ChatSession publishes first).
        if (rest.firstOrNull() == "keys") return keysRoute(m, token, rest.drop(1), role(q), body)
        if (s == null) fail(404, "Session not found")
        return when {
            m == "POST" && rest == listOf("join") -> join(s, q("deviceId")?.toIntOrNull())
            m == "POST" && rest == listOf("close") -> close(s, role(q))
            m == "GET" && rest == listOf("poll") -> {
                live(s)
                val r = role(q)
                val after = q("after")?.toIntOrNull() ?: 0
                val count = s.events.count { it.to == r && it.id > after }
                if (count == 0) MockResponse().setResponseCode(204) else ok(buildJsonObject { put("n", count) })
            }
            m == "GET" && rest == listOf("messages") -> {
                live(s)
                val r = role(q)
                val after = q("after")?.toIntOrNull() ?: 0
                val page = s.events.filter { it.to == r && it.id > after }
                // A message fetched for the first time has reached its reader: its sender hears "delivered".
                for (e in page) if (e.json.str("kind") == "msg" && s.delivered.add(e.id)) {
                    emit(s, other(r), "ack", r) { put("ref", e.id); put("status", "delivered") }
                }
                ok(buildJsonObject {
                    put("events", JsonArray(page.map { it.json }))
                    put("cursor", maxOf(after, s.lastId))
                })
            }
            m == "POST" && rest == listOf("messages") -> {
                open(s)
                val r = role(q)
                val envelope = body.str("envelope") ?: fail(422, "envelope is required")
                val id = emit(s, other(r), "msg", r) { put("body", envelope) }
                ok(buildJsonObject { put("id", id) })
            }
            m == "POST" && rest == listOf("ack") -> {
                open(s)
                val r = role(q)
                val ref = body.int("id") ?: fail(422, "id is required")
                // Only a message the other side sent to this role can be acknowledged.
                s.events.firstOrNull { it.id == ref && it.to == r && it.json.str("kind") == "msg" }
                    ?: fail(404, "Message not found")
                emit(s, other(r), "ack", r) { put("ref", ref); put("status", body.str("status") ?: "delivered") }
                ok(buildJsonObject { put("ok", true) })
            }
            m == "POST" && rest == listOf("typing") -> {
                open(s)
                val r = role(q)
                val typing = body["typing"]?.jsonPrimitive?.booleanOrNull ?: fail(422, "typing is required")
                emit(s, other(r), "typing", r) { put("typing", typing) }
                ok(buildJsonObject { put("ok", true) })
            }
            else -> fail(404, "Not Found")
        }
    }

    private fun join(s: Session, deviceId: Int?): MockResponse {
        open(s)
        if (s.connected["peer"] == true) {
            // The same device may come back; anyone else finds the room full.
            if (deviceId == null || deviceId != s.peerDevice) fail(409, "Session is full")
        } else {
            s.connected["peer"] = true
            s.peerDevice = deviceId
            emit(s, "host", "sys", "peer") { put("status", "joined") }
        }
        return ok(buildJsonObject {
            put("role", "peer"); put("is_peer", true)
            put("expires_at", s.expiresAt); put("host_present", s.connected["host"] == true)
        })
    }

    private fun close(s: Session, r: String): MockResponse {
        if (!s.closed) {
            s.closed = true
            emit(s, other(r), "sys", r) { put("status", "left"); put("reason", "$r closed the chat") }
        }
        s.connected[r] = false
        return ok(buildJsonObject { put("ok", true) })
    }

    private fun sessionInfo(s: Session) = buildJsonObject {
        put("token", s.token)
        put("created_at", seconds(s.createdAt))
        put("expires_at", s.expiresAt)
        put("host_connected", s.connected["host"] == true)
        put("peer_connected", s.connected["peer"] == true)
        put("closed", s.closed)
        put("occupancy", s.connected.values.count { it })
        put("expired", expired(s))
    }

    /** Appends an event addressed to role [to] and returns its id (message ids are event ids). */
    private fun emit(s: Session, to: String, kind: String, sender: String, fields: JsonObjectBuilder.() -> Unit): Int {
        val id = ++s.lastId
        val json = buildJsonObject {
            put("id", id); put("kind", kind); put("sender", sender)
            put("ts", seconds(System.currentTimeMillis()))
            fields()
        }
        s.events += Event(id, to, json)
        return id
    }

    private fun expired(s: Session) = s.expiresAt <= nowSec()
    private fun live(s: Session) { if (expired(s)) fail(410, "Session expired") }
    private fun open(s: Session) { live(s); if (s.closed) fail(410, "Session closed") }

    // ── Prekey bundles ──────────────────────────────────────────────────────

    private fun keysRoute(m: String, token: String, rest: List<String>, r: String, body: JsonObject): MockResponse {
        val byRole = bundles.getOrPut(token) { mutableMapOf() }
        return when {
            m == "PUT" && rest.isEmpty() -> {
                for (k in listOf("identityKey", "signedPrekey", "signedPrekeySignature")) body.str(k) ?: fail(422, "$k is required")
                for (k in listOf("registrationId", "signedPrekeyId")) body.int(k) ?: fail(422, "$k is required")
                val used = byRole[r]?.used ?: mutableSetOf()
                val keys = (body["oneTimePrekeys"] as? JsonArray ?: JsonArray(emptyList())).map { it.jsonObject }
                    .filter { it.int("id") !in used }
                byRole[r] = Bundle(body, ArrayDeque(keys), used)
                ok(buildJsonObject { put("ok", true); put("prekeys", keys.size) })
            }
            m == "GET" && rest == listOf("info") -> {
                val b = byRole[other(r)] ?: fail(409, "The other side has not published its keys yet")
                ok(buildJsonObject { put("registrationId", b.body.int("registrationId")); put("identityKey", b.body.str("identityKey")) })
            }
            m == "GET" && rest.isEmpty() -> {
                val b = byRole[other(r)] ?: fail(409, "The other side has not published its keys yet")
                val pre = b.prekeys.removeFirstOrNull()
                pre?.int("id")?.let { b.used += it }
                ok(buildJsonObject {
                    for (k in listOf("registrationId", "identityKey", "signedPrekeyId", "signedPrekey", "signedPrekeySignature",
                        "kyberPrekeyId", "kyberPrekey", "kyberPrekeySignature")) {
                        b.body[k]?.takeIf { it !is JsonNull }?.let { put(k, it) }
                    }
                    pre?.let { put("oneTimePrekey", it) }
                    put("prekeysRemaining", b.prekeys.size)
                })
            }
            else -> fail(404, "Not Found")
        }
    }

    // ── Voice links ─────────────────────────────────────────────────────────

    private fun createVoiceLink(body: JsonObject): MockResponse {
        val secret = body.str("secret")?.takeIf { it.isNotBlank() } ?: fail(422, "secret is required")
        val link = newLink(secret)
        // The voice code resolves to the link and the host's secret, with the link's own expiry (both
        // sides build the handshake context from it).
        val code = newCode()
        otps[code] = Otp(code, "voice", link.id, secret, link.expiresAt)
        return ok(buildJsonObject {
            put("voiceLinkId", link.id); put("otp", code); put("expiresAt", link.expiresAt); put("hostTicket", link.hostTicket)
        })
    }

    private fun newLink(secret: String): VoiceLink {
        val link = VoiceLink(randomId(12), secret, nowSec() + VOICE_LINK_TTL, randomId(24))
        links[link.id] = link
        return link
    }

    private fun voiceRoute(m: String, id: String, rest: List<String>, q: (String) -> String?): MockResponse {
        val link = links[id] ?: fail(404, "Voice link not found")
        return when {
            m == "GET" && rest.isEmpty() -> ok(buildJsonObject {
                val host = link.sockets.containsKey("host")
                val peer = link.sockets.containsKey("peer")
                put("voiceLinkId", link.id)
                put("state", when {
                    link.ended -> "ended"
                    link.expiresAt <= nowSec() -> "expired"
                    host && peer -> "connected"
                    else -> "waiting"
                })
                put("expiresAt", link.expiresAt)
                put("hostPresent", host)
                put("joinable", !link.ended && link.expiresAt > nowSec() && !peer)
            })
            m == "POST" && rest == listOf("join-ticket") -> {
                usable(link)
                if (link.sockets.containsKey("peer")) fail(409, "Voice link already in use")
                val ticket = randomId(24)
                link.peerTickets += ticket
                ok(buildJsonObject { put("ticket", ticket); put("expiresAt", link.expiresAt) })
            }
            m == "POST" && rest == listOf("turn-credentials") -> {
                val r = q("role")?.takeIf { it == "host" || it == "peer" } ?: fail(422, "role must be host or peer")
                usable(link)
                // The app retries 409 while the pair is not yet connected.
                if (link.sockets.size < 2) fail(409, "Both sides must be connected")
                val expiry = nowSec() + TURN_TTL
                val username = "$expiry:${link.id}"
                val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(turnSecret.toByteArray(), "HmacSHA1")) }
                ok(buildJsonObject {
                    put("urls", buildJsonArray { add(JsonPrimitive(turnUrl)) })
                    put("username", username)
                    put("credential", Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray())))
                    put("expiresAt", expiry)
                    put("ttl", TURN_TTL)
                    put("role", r)
                })
            }
            else -> fail(404, "Not Found")
        }
    }

    private fun usable(link: VoiceLink) {
        if (link.ended) fail(410, "Voice link ended")
        if (link.expiresAt <= nowSec()) fail(410, "Voice link expired")
    }

    private fun frame(link: VoiceLink, type: String, payload: JsonElement? = null) = buildJsonObject {
        put("v", 1); put("type", type); put("voiceLinkId", link.id)
        payload?.let { put("payload", it) }
    }.toString()

    /**
     * One /ws/voice connection. The first frame must be voice.ws.auth with a valid ticket for the
     * role; the side then gets voice.ready (and so does the other side, if it was already there, so
     * a peer that arrived first re-sends its join request). voice.ping answers voice.pong; every
     * other frame goes as-is to the other side. When a side leaves, the link ends and the other
     * side gets voice.ended.
     */
    private inner class VoiceSocket : WebSocketListener() {
        private var link: VoiceLink? = null
        private var role: String? = null

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            val obj = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
            val type = obj?.str("type")
            val l = link
            val r = role
            if (l == null || r == null) {
                if (obj == null || type != "voice.ws.auth") { webSocket.close(4401, "auth required"); return }
                val target = links[obj.str("voiceLinkId") ?: ""]
                val asRole = obj.str("role")
                val ticket = obj.str("ticket")
                val problem = when {
                    target == null -> 4404 to "voice link not found"
                    asRole != "host" && asRole != "peer" -> 4400 to "bad role"
                    asRole == "host" && ticket != target.hostTicket -> 4403 to "bad ticket"
                    asRole == "peer" && ticket !in target.peerTickets -> 4403 to "bad ticket"
                    target.ended -> 4410 to "voice link ended"
                    target.expiresAt <= nowSec() -> 4410 to "voice link expired"
                    target.sockets.containsKey(asRole) -> 4409 to "$asRole already connected"
                    else -> null
                }
                if (problem != null) { webSocket.close(problem.first, problem.second); return }
                link = target!!
                role = asRole!!
                target.sockets[asRole] = webSocket
                webSocket.send(frame(target, "voice.ready"))
                target.sockets[other(asRole)]?.send(frame(target, "voice.ready"))
                return
            }
            if (type == "voice.ping") {
                webSocket.send(buildJsonObject {
                    put("v", 1); put("type", "voice.pong"); put("voiceLinkId", l.id)
                    obj["seq"]?.let { put("seq", it) }
                }.toString())
                return
            }
            l.sockets[other(r)]?.send(text)
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            left(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = left(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = left(webSocket)

        private fun left(webSocket: WebSocket) = synchronized(lock) {
            val l = link ?: return
            val r = role ?: return
            if (l.sockets[r] !== webSocket) return
            l.sockets.remove(r)
            l.ended = true
            l.sockets[other(r)]?.send(frame(l, "voice.ended", buildJsonObject { put("reason", "$r left") }))
            Unit
        }
    }

    // ── Permanent codes ─────────────────────────────────────────────────────

    private fun potpRoute(m: String, p: List<String>, body: JsonObject, auth: String?): MockResponse = when {
        m == "POST" && p == listOf("register") -> potpRegister(body)
        m == "GET" && p == listOf("status") -> {
            val d = device(auth)
            ok(buildJsonObject { d.codes.forEach { (kind, c) -> put(kind, entry(c)) } })
        }
        m == "POST" && p == listOf("extend") -> {
            val c = code(device(auth), body.str("kind"))
            val ttl = body.int("ttlSeconds")?.takeIf { it > 0 } ?: fail(422, "ttlSeconds must be positive")
            // Extends a live code from its current expiry; reactivates an off or lapsed one from now.
            val base = if (c.active && c.expiresAt > nowSec()) c.expiresAt else nowSec()
            c.active = true
            c.expiresAt = base + ttl
            ok(entry(c))
        }
        m == "POST" && p == listOf("refresh") -> {
            val c = code(device(auth), body.str("kind"))
            val hash = body.str("hash")?.takeIf { it.isNotBlank() } ?: fail(422, "hash is required")
            if (findCode(hash) != null) fail(409, "Code already in use")
            c.hash = hash
            ok(entry(c))
        }
        m == "GET" && p == listOf("inbox") -> {
            val d = device(auth)
            val events = d.inbox.toList()
            d.inbox.clear()
            ok(buildJsonObject { put("events", JsonArray(events)) })
        }
        m == "DELETE" && p.size == 1 -> {
            val c = code(device(auth), p[0])
            c.active = false
            ok(entry(c))
        }
        m == "GET" && p.size == 1 -> {
            val (d, kind, c) = liveCode(p[0])
            ok(buildJsonObject {
                put("kind", kind); put("expiresAt", c.expiresAt)
                d.identityKey?.let { put("identityKey", it) }
                put("deviceHash", d.deviceHash)
            })
        }
        m == "POST" && p.size == 3 && p[1] == "chat" && p[2] == "start" -> {
            val (d, kind, _) = liveCode(p[0])
            if (kind != "chat") fail(404, "Code not found")
            val token = newCode()
            val s = Session(token, nowSec() + SESSION_TTL)
            sessions[token] = s
            deliver(d, "chat", buildJsonObject {
                put("action", "chat"); put("token", token); put("expiresAt", s.expiresAt)
                body.str("sealed")?.let { put("sealed", it) }
            })
            ok(buildJsonObject { put("token", token); put("expiresAt", s.expiresAt) })
        }
        m == "POST" && p.size == 3 && p[1] == "voice" && p[2] == "start" -> {
            val (d, kind, _) = liveCode(p[0])
            if (kind != "voice") fail(404, "Code not found")
            val secret = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })
            val link = newLink(secret)
            val peerTicket = randomId(24)
            link.peerTickets += peerTicket
            deliver(d, "voice", buildJsonObject {
                put("action", "voice"); put("voiceLinkId", link.id); put("hostTicket", link.hostTicket)
                put("secret", secret); put("expiresAt", link.expiresAt)
            })
            ok(buildJsonObject {
                put("voiceLinkId", link.id); put("secret", secret); put("peerTicket", peerTicket); put("expiresAt", link.expiresAt)
            })
        }
        else -> fail(404, "Not Found")
    }

    private fun potpRegister(body: JsonObject): MockResponse {
        val deviceHash = body.str("deviceHash")?.takeIf { it.isNotBlank() } ?: fail(422, "deviceHash is required")
        val voiceHash = body.str("voiceHash")?.takeIf { it.isNotBlank() } ?: fail(422, "voiceHash is required")
        val chatHash = body.str("chatHash")?.takeIf { it.isNotBlank() } ?: fail(422, "chatHash is required")
        if (voiceHash == chatHash) fail(409, "Code already in use")
        // Registering again from the same device replaces its earlier registration.
        devices.values.removeAll { it.deviceHash == deviceHash }
        if (findCode(voiceHash) != null || findCode(chatHash) != null) fail(409, "Code already in use")
        val d = Device(randomId(32), deviceHash, body.str("identityKey"))
        val expiry = nowSec() + POTP_TTL
        d.codes["voice"] = PotpCode(voiceHash, true, expiry)
        d.codes["chat"] = PotpCode(chatHash, true, expiry)
        devices[d.token] = d
        return ok(buildJsonObject {
            put("deviceToken", d.token)
            d.codes.forEach { (kind, c) -> put(kind, entry(c)) }
        })
    }

    private fun device(auth: String?): Device = devices[auth ?: ""] ?: fail(401, "Invalid device token")

    private fun code(d: Device, kind: String?): PotpCode = d.codes[kind ?: ""] ?: fail(422, "kind must be voice or chat")

    private fun findCode(hash: String): Triple<Device, String, PotpCode>? {
        for (d in devices.values) for ((kind, c) in d.codes) if (c.hash == hash) return Triple(d, kind, c)
        return null
    }

    private fun liveCode(hash: String): Triple<Device, String, PotpCode> {
        val found = findCode(hash) ?: fail(404, "Code not found")
        if (!found.third.active || found.third.expiresAt <= nowSec()) fail(404, "Code not found")
        return found
    }

    private fun entry(c: PotpCode) = buildJsonObject {
        put("active", c.active && c.expiresAt > nowSec()); put("expiresAt", c.expiresAt)
    }

    private fun deliver(d: Device, kind: String, payload: JsonObject) {
        d.inbox += buildJsonObject { put("id", ++inboxSeq); put("kind", kind); put("payload", payload) }
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private fun role(q: (String) -> String?): String =
        q("role")?.takeIf { it == "host" || it == "peer" } ?: fail(422, "role must be host or peer")

    private fun other(role: String) = if (role == "host") "peer" else "host"

    private fun randomId(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })

    private fun ok(json: JsonObject) = MockResponse().setResponseCode(200)
        .setHeader("Content-Type", "application/json").setBody(json.toString())

    private fun error(status: Int, detail: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(buildJsonObject { put("detail", detail) }.toString())

    private fun fail(status: Int, detail: String): Nothing = throw HttpError(status, detail)

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

    /** Unix seconds with milliseconds, written plainly (1730000000.123, not 1.730000000123E9). */
    private fun seconds(millis: Long) = BigDecimal.valueOf(millis, 3)
    private fun nowSec() = System.currentTimeMillis() / 1000

    /**
     * Accepted sockets get TCP_NODELAY: MockWebServer writes a response's head and body apart, and
     * with Nagle's algorithm each request then waits ~40 ms for the client's delayed ACK.
     */
    private object NoDelaySockets : ServerSocketFactory() {
        override fun createServerSocket(): ServerSocket = object : ServerSocket() {
            override fun accept(): Socket = Socket().also { implAccept(it); it.tcpNoDelay = true }
        }
        override fun createServerSocket(port: Int): ServerSocket = createServerSocket().apply { bind(InetSocketAddress(port)) }
        override fun createServerSocket(port: Int, backlog: Int): ServerSocket =
            createServerSocket().apply { bind(InetSocketAddress(port), backlog) }
        override fun createServerSocket(port: Int, backlog: Int, ifAddress: InetAddress?): ServerSocket =
            createServerSocket().apply { bind(InetSocketAddress(ifAddress, port), backlog) }
    }

    companion object {
        /** The TURN REST shared secret when none is given (coturn's static-auth-secret for a local TURN). */
        const val DEFAULT_TURN_SECRET = "zalsavik-stub-turn-secret"
        private const val LETTERS = "ACEFGHJKLMNPQRSTUVWXYZ" // Token.LETTERS: no B, D, I, O
        private const val SESSION_TTL = 7200L // AppConfig.SESSION_TTL_SECONDS
        private const val CHAT_OTP_TTL = 600L // the host waits 10 minutes for a guest
        private const val VOICE_LINK_TTL = 600L
        private const val POTP_TTL = 86_400L // PotpHost.DEFAULT_TTL_SECONDS
        private const val TURN_TTL = 3600L

        private var shared: String? = null

        /** Starts one backend for this class loader (once) and points `zalsavik.apiBase` at it. */
        @JvmStatic
        @Synchronized
        fun ensureStarted(): String {
            val url = shared ?: StubBackend().start().also { shared = it }
            System.setProperty("zalsavik.apiBase", url)
            return url
        }

        /** `StubBackend [port]` (default 8787): serves until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = StubBackend()
            val url = backend.start(args.firstOrNull()?.toInt() ?: 8787)
            println(url)
            Runtime.getRuntime().addShutdownHook(Thread { backend.shutdown() })
            CountDownLatch(1).await()
        }
    }
}
