// Stand-in for the native WebRTC engine (org.webrtc): no media, no network. Plain Kotlin that keeps
// the library's API shape so the app compiles and runs off-device. It walks the offer/answer state
// machine, writes small SDP texts, invents one relay candidate per TURN URL it was configured with,
// and calls the connection up once both descriptions and a remote candidate are in place. No packet
// is ever sent.
package org.webrtc

import java.security.SecureRandom
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

/**
 * A peer connection. State changes happen at call time; every observer callback (both the
 * connection's [Observer] and the per-call [SdpObserver]) is queued on the factory's signaling
 * thread in call order, so a callback may call back into the connection and its own follow-up
 * callbacks run after it returns. Once closed, nothing more is reported.
 */
class PeerConnection internal constructor(
    private val config: RTCConfiguration,
    private val observer: Observer,
    private val signalingThread: Executor,
) {
    enum class IceTransportsType { NONE, RELAY, NOHOST, ALL }

    enum class BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    enum class SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    /** A STUN/TURN server: its URLs and the credentials for all of them. */
    class IceServer private constructor(
        @JvmField val urls: List<String>,
        @JvmField val username: String,
        @JvmField val password: String,
    ) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String): Builder {
                this.username = username
                return this
            }

            fun setPassword(password: String): Builder {
                this.password = password
                return this
            }

            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(uri: String): Builder = Builder(listOf(uri))
        }
    }

    /** Connection-wide settings. */
    class RTCConfiguration(@JvmField var iceServers: List<IceServer>) {
        /** RELAY (and this stand-in only ever makes relay candidates) or NONE for no candidates. */
        @JvmField var iceTransportsType: IceTransportsType = IceTransportsType.ALL
        @JvmField var bundlePolicy: BundlePolicy = BundlePolicy.BALANCED
    }

    /** Connection-level events, called on the signaling thread. */
    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onConnectionChange(newState: PeerConnectionState) {}
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {}
    }

    private val lock = Any()
    private val random = SecureRandom()
    private val sdp = SdpWriter(random)

    @Volatile
    private var closed = false
    private var signalingState = SignalingState.STABLE
    private var iceGatheringState = IceGatheringState.NEW
    private var connectionState = PeerConnectionState.NEW
    private var localDescription: SessionDescription? = null
    private var remoteDescription: SessionDescription? = null
    private val senders = ArrayList<RtpSender>()
    private var remoteCandidates = 0

    /** Sends [track] under [streamIds]. Throws when the connection is closed or has the track. */
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender = synchronized(lock) {
        check(!closed && senders.none { it.track === track }) { "addTrack failed." }
        val sender = RtpSender(track, streamIds.toList())
        senders.add(sender)
        post(listOf { observer.onRenegotiationNeeded() })
        sender
    }

    /** Writes an offer with one sendrecv audio section per added track. */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = synchronized(lock) {
        if (closed) return@synchronized
        val receiveAudio = constraints.mandatory.any {
            it.getKey() == "OfferToReceiveAudio" && it.getValue().equals("true", ignoreCase = true)
        }
        val desc = SessionDescription(SessionDescription.Type.OFFER, sdp.offer(senders, receiveAudio))
        post(listOf { observer.onCreateSuccess(desc) })
    }

    /** Writes an answer to the remote offer; fails unless a remote offer is set and pending. */
    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = synchronized(lock) {
        if (closed) return@synchronized
        val remote = remoteDescription
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER || remote == null) {
            val error = "CreateAnswer called in wrong state: $signalingState"
            post(listOf { observer.onCreateFailure(error) })
        } else {
            val desc = SessionDescription(SessionDescription.Type.ANSWER, sdp.answer(senders, remote.description))
            post(listOf { observer.onCreateSuccess(desc) })
        }
    }

    /**
     * Applies our own offer or answer. The first one starts gathering: one relay candidate per
     * TURN URL of the configured servers. Setting it in the wrong state fails the connection.
     */
    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = setDescription(true, observer, sdp)

    /**
     * Applies the peer's offer or answer. Text that is not SDP is rejected through [observer] only;
     * an answer without our offer (or an offer while ours is pending) fails the connection.
     */
    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = setDescription(false, observer, sdp)

    private fun setDescription(local: Boolean, observer: SdpObserver, sdp: SessionDescription) = synchronized(lock) {
        if (closed) return@synchronized
        val ownOffer = if (local) SignalingState.HAVE_LOCAL_OFFER else SignalingState.HAVE_REMOTE_OFFER
        val otherOffer = if (local) SignalingState.HAVE_REMOTE_OFFER else SignalingState.HAVE_LOCAL_OFFER
        val next = when (sdp.type) {
            SessionDescription.Type.OFFER -> ownOffer.takeIf {
                signalingState == SignalingState.STABLE || signalingState == ownOffer
            }
            SessionDescription.Type.ANSWER -> SignalingState.STABLE.takeIf { signalingState == otherOffer }
            else -> null
        }
        val events = ArrayList<() -> Unit>()
        when {
            !SdpWriter.isWellFormed(sdp.description) ->
                events.add { observer.onSetFailure("Failed to parse SessionDescription.") }
            next == null -> {
                val error = "Failed to set ${if (local) "local" else "remote"} ${sdp.type}: called in wrong state $signalingState"
                events.add { observer.onSetFailure(error) }
                fail(events)
            }
            else -> {
                if (local) localDescription = sdp else remoteDescription = sdp
                changeSignaling(next, events)
                events.add { observer.onSetSuccess() }
                if (local) gather(sdp, events)
                maybeConnect(events)
            }
        }
        post(events)
    }

    /**
     * Takes a remote candidate. Returns false when no remote description is set, when the text is
     * not a candidate line, or when its mid/index names no section of the remote description.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean = synchronized(lock) {
        val remote = remoteDescription
        if (closed || remote == null) return@synchronized false
        if (!candidate.sdp.removePrefix("a=").startsWith("candidate:")) return@synchronized false
        val mids = SdpWriter.sections(remote.description).map { it.mid }
        val mid = candidate.sdpMid
        val known = if (!mid.isNullOrEmpty()) mid in mids else candidate.sdpMLineIndex in mids.indices
        if (!known) return@synchronized false
        remoteCandidates++
        val events = ArrayList<() -> Unit>()
        maybeConnect(events)
        post(events)
        true
    }

    /** Releases the connection. Nothing is reported after this, not even queued callbacks. */
    fun close() = synchronized(lock) {
        if (closed) return@synchronized
        closed = true
        signalingState = SignalingState.CLOSED
        iceGatheringState = IceGatheringState.COMPLETE
        connectionState = PeerConnectionState.CLOSED
    }

    /** Closes the connection and frees it; nothing else is held here. */
    fun dispose() = close()

    private fun changeSignaling(next: SignalingState, events: MutableList<() -> Unit>) {
        if (next == signalingState) return
        signalingState = next
        events.add { observer.onSignalingChange(next) }
    }

    /** One relay candidate per turn:/turns: URL, on the first section of [local]. */
    private fun gather(local: SessionDescription, events: MutableList<() -> Unit>) {
        if (iceGatheringState != IceGatheringState.NEW) return
        val mid = SdpWriter.sections(local.description).firstOrNull { !it.rejected }?.mid ?: return
        iceGatheringState = IceGatheringState.GATHERING
        events.add { observer.onIceGatheringChange(IceGatheringState.GATHERING) }
        if (config.iceTransportsType != IceTransportsType.NONE) {
            val urls = config.iceServers.flatMap { it.urls }
            urls.mapIndexedNotNull { index, url -> sdp.relayCandidate(url, index) }.forEach { line ->
                val candidate = IceCandidate(mid, 0, line)
                events.add { observer.onIceCandidate(candidate) }
            }
        }
        iceGatheringState = IceGatheringState.COMPLETE
        events.add { observer.onIceGatheringChange(IceGatheringState.COMPLETE) }
    }

    /** Connected once the exchange is complete (stable, both sides set) and a remote candidate came. */
    private fun maybeConnect(events: MutableList<() -> Unit>) {
        if (connectionState != PeerConnectionState.NEW) return
        if (localDescription == null || remoteDescription == null) return
        if (signalingState != SignalingState.STABLE || remoteCandidates == 0) return
        connectionState = PeerConnectionState.CONNECTED
        events.add { observer.onIceConnectionChange(IceConnectionState.CHECKING) }
        events.add { observer.onConnectionChange(PeerConnectionState.CONNECTING) }
        events.add { observer.onIceConnectionChange(IceConnectionState.CONNECTED) }
        events.add { observer.onConnectionChange(PeerConnectionState.CONNECTED) }
    }

    private fun fail(events: MutableList<() -> Unit>) {
        if (connectionState == PeerConnectionState.FAILED) return
        connectionState = PeerConnectionState.FAILED
        events.add { observer.onIceConnectionChange(IceConnectionState.FAILED) }
        events.add { observer.onConnectionChange(PeerConnectionState.FAILED) }
    }

    /** Queues [events] on the signaling thread; they are dropped once the connection is closed. */
    private fun post(events: List<() -> Unit>) {
        if (events.isEmpty()) return
        try {
            signalingThread.execute {
                for (event in events) {
                    if (closed) return@execute
                    event()
                }
            }
        } catch (_: RejectedExecutionException) {
            // The factory was disposed; there is no one left to tell.
        }
    }
}

/** Writes and reads the small SDP texts this stand-in exchanges. */
private class SdpWriter(private val random: SecureRandom) {
    /** One m-section as read back from SDP text. */
    class Section(
        val kind: String,
        val mid: String,
        val direction: String,
        val opusPayloadType: Int?,
        val mLine: List<String>,
        val rejected: Boolean,
    )

    private val sessionId = random.nextLong() and Long.MAX_VALUE
    private var version = 1
    private val iceUfrag = randomIceChars(4)
    private val icePwd = randomIceChars(24)
    private val cname = randomIceChars(16)
    private val fingerprint = ByteArray(32).also(random::nextBytes)
        .joinToString(":") { "%02X".format(it.toInt() and 0xff) }
    private val ssrcs = HashMap<RtpSender, Long>()

    fun offer(senders: List<RtpSender>, receiveAudio: Boolean): String {
        val audio = senders.filter { it.track.kind() == "audio" }
        val sections = StringBuilder()
        val mids = ArrayList<String>()
        audio.forEachIndexed { index, sender ->
            mids.add("$index")
            sections.append(mediaSection("$index", "sendrecv", "actpass", OPUS, sender))
        }
        if (audio.isEmpty() && receiveAudio) {
            mids.add("0")
            sections.append(mediaSection("0", "recvonly", "actpass", OPUS, null))
        }
        return header(mids, audio) + sections
    }

    /** Mirrors the offer's sections: audio ones are paired with our audio tracks in order. */
    fun answer(senders: List<RtpSender>, remoteOffer: String): String {
        val unused = senders.filter { it.track.kind() == "audio" }.toMutableList()
        val used = ArrayList<RtpSender>()
        val sections = StringBuilder()
        val mids = ArrayList<String>()
        for (remote in sections(remoteOffer)) {
            if (remote.kind != "audio" || remote.rejected) {
                sections.append("m=${remote.kind} 0 ${remote.mLine.drop(2).joinToString(" ")}\r\n")
                sections.append("c=IN IP4 0.0.0.0\r\na=mid:${remote.mid}\r\na=inactive\r\n")
                continue
            }
            val sender = unused.removeFirstOrNull()?.also(used::add)
            val send = sender != null && remote.direction in setOf("sendrecv", "recvonly")
            val receive = remote.direction in setOf("sendrecv", "sendonly")
            val direction = when {
                send && receive -> "sendrecv"
                send -> "sendonly"
                receive -> "recvonly"
                else -> "inactive"
            }
            mids.add(remote.mid)
            sections.append(
                mediaSection(remote.mid, direction, "active", remote.opusPayloadType ?: OPUS, sender?.takeIf { send }),
            )
        }
        return header(mids, used) + sections
    }

    /**
     * A relay candidate for a turn:/turns: [url] (null for any other scheme). The relayed address
     * is the server's host with a port from the usual relay range; UDP relays rank above TCP/TLS.
     */
    fun relayCandidate(url: String, index: Int): String? {
        val match = TURN_URL.matchEntire(url.trim()) ?: return null
        val scheme = match.groupValues[1].lowercase()
        val host = match.groupValues[2].removePrefix("[").removeSuffix("]")
        val transport = match.groupValues[4].lowercase().ifEmpty { if (scheme == "turns") "tcp" else "udp" }
        val relayPreference = when {
            scheme == "turns" -> 0
            transport == "tcp" -> 1
            else -> 2
        }
        val localPreference = (relayPreference shl 13) or (8191 - index.coerceAtMost(8191))
        val priority = (localPreference.toLong() shl 8) or 255L
        val foundation = "$scheme:$host:$transport".hashCode().toUInt()
        val port = 49152 + random.nextInt(16384)
        return "candidate:$foundation 1 udp $priority $host $port typ relay raddr 0.0.0.0 rport 0 " +
            "generation 0 ufrag $iceUfrag"
    }

    private fun header(mids: List<String>, sending: List<RtpSender>): String {
        val streams = sending.flatMap { it.streamIds }.distinct()
        return buildString {
            append("v=0\r\n")
            append("o=- $sessionId ${version++} IN IP4 127.0.0.1\r\n")
            append("s=-\r\n")
            append("t=0 0\r\n")
            if (mids.isNotEmpty()) append("a=group:BUNDLE ${mids.joinToString(" ")}\r\n")
            append("a=msid-semantic: WMS${streams.joinToString("") { " $it" }}\r\n")
        }
    }

    private fun mediaSection(mid: String, direction: String, setup: String, payloadType: Int, sender: RtpSender?) =
        buildString {
            append("m=audio 9 UDP/TLS/RTP/SAVPF $payloadType\r\n")
            append("c=IN IP4 0.0.0.0\r\n")
            append("a=rtcp:9 IN IP4 0.0.0.0\r\n")
            append("a=ice-ufrag:$iceUfrag\r\n")
            append("a=ice-pwd:$icePwd\r\n")
            append("a=ice-options:trickle\r\n")
            append("a=fingerprint:sha-256 $fingerprint\r\n")
            append("a=setup:$setup\r\n")
            append("a=mid:$mid\r\n")
            append("a=$direction\r\n")
            val trackId = sender?.track?.id()
            sender?.streamIds?.forEach { append("a=msid:$it $trackId\r\n") }
            append("a=rtcp-mux\r\n")
            append("a=rtpmap:$payloadType opus/48000/2\r\n")
            append("a=fmtp:$payloadType minptime=10;useinbandfec=1\r\n")
            if (sender != null) {
                val ssrc = ssrcs.getOrPut(sender) { (random.nextInt().toLong() and 0xffffffffL).coerceAtLeast(1L) }
                append("a=ssrc:$ssrc cname:$cname\r\n")
                sender.streamIds.forEach { append("a=ssrc:$ssrc msid:$it $trackId\r\n") }
            }
        }

    private fun randomIceChars(length: Int): String =
        String(CharArray(length) { ICE_CHARS[random.nextInt(ICE_CHARS.length)] })

    companion object {
        private const val OPUS = 111
        private const val ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
        private val TURN_URL = Regex("""(turns?):(\[[^\]]+\]|[^:?\[\]]+)(?::(\d+))?(?:\?transport=(udp|tcp))?""", RegexOption.IGNORE_CASE)
        private val LINE = Regex("[a-z]=.*")
        private val OPUS_RTPMAP = Regex("""a=rtpmap:(\d+) opus/48000.*""", RegexOption.IGNORE_CASE)

        private fun lines(text: String): List<String> = text.split("\r\n", "\n").filter { it.isNotEmpty() }

        /** SDP text: starts with v=0 and every line is "<letter>=...". */
        fun isWellFormed(text: String): Boolean {
            val lines = lines(text)
            return lines.firstOrNull() == "v=0" && lines.all { LINE.matches(it) }
        }

        /** The m-sections of [text], in order; a section without a=mid takes its index as mid. */
        fun sections(text: String): List<Section> {
            val result = ArrayList<Section>()
            var current: MutableList<String>? = null
            val groups = ArrayList<MutableList<String>>()
            for (line in lines(text)) {
                if (line.startsWith("m=")) current = mutableListOf<String>().also(groups::add)
                current?.add(line)
            }
            groups.forEachIndexed { index, group ->
                val mLine = group.first().removePrefix("m=").split(" ").filter { it.isNotEmpty() }
                val attributes = group.drop(1)
                val mid = attributes.firstOrNull { it.startsWith("a=mid:") }?.removePrefix("a=mid:") ?: "$index"
                val direction = attributes.firstOrNull {
                    it == "a=sendrecv" || it == "a=sendonly" || it == "a=recvonly" || it == "a=inactive"
                }?.removePrefix("a=") ?: "sendrecv"
                val opus = attributes.firstNotNullOfOrNull { OPUS_RTPMAP.matchEntire(it) }?.groupValues?.get(1)?.toInt()
                result.add(
                    Section(
                        kind = mLine.firstOrNull() ?: "",
                        mid = mid,
                        direction = direction,
                        opusPayloadType = opus,
                        mLine = mLine,
                        rejected = mLine.getOrNull(1) == "0",
                    ),
                )
            }
            return result
        }
    }
}
