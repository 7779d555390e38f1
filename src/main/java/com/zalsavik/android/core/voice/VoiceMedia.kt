/*
 * Wraps a single org.webrtc PeerConnection that carries one local audio track for a call. The
 * constructor builds the whole stack in dependency order: global init, the audio device module,
 * the factory, the source and track, and a connection whose ICE may use only the supplied TURN
 * relays. It also switches the device into communication audio mode. Offers, answers, local ICE
 * candidates and the CONNECTED and FAILED connection states go out through Listener, which
 * VoiceSession installs with setListener right after construction. Remote SDP and candidates come
 * in through the set and add methods, and dispose() undoes everything in reverse order on the main
 * looper.
 */
package com.zalsavik.android.core.voice

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.zalsavik.android.core.net.TurnCredentials
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/** WebRTC audio media over org.webrtc. ICE is restricted to the supplied TURN relays. */
class VoiceMedia(context: Context, turn: TurnCredentials) {
    /**
     * Shared by the constructor, setSpeaker and dispose, which set the communication mode, route
     * the output and restore normal mode.
     */
    private val audioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * VoiceSession implements this to seal and send SDP and ICE over signaling and to move its
     * call state forward.
     */
    interface Listener {
        fun onLocalIce(candidate: IceCandidate)
        fun onLocalOffer(sdp: String)
        fun onLocalAnswer(sdp: String)
        fun onConnected()
        fun onFailed()
    }

    /**
     * A placeholder that discards events, so callbacks raised before setListener are dropped
     * instead of failing.
     */
    private var listener: Listener = object : Listener {
        override fun onLocalIce(candidate: IceCandidate) {}
        override fun onLocalOffer(sdp: String) {}
        override fun onLocalAnswer(sdp: String) {}
        override fun onConnected() {}
        override fun onFailed() {}
    }

    private val factory: PeerConnectionFactory
    private val peerConnection: PeerConnection
    private val audioSource: AudioSource
    private val localTrack: AudioTrack
    private val adm: JavaAudioDeviceModule

    init {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .setEnableInternalTracer(false).createInitializationOptions(),
        )
        adm = JavaAudioDeviceModule.builder(context.applicationContext)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        factory = PeerConnectionFactory.builder().setAudioDeviceModule(adm).createPeerConnectionFactory()
        audioSource = factory.createAudioSource(MediaConstraints())
        localTrack = factory.createAudioTrack("audio0", audioSource)

        // Each TURN URL becomes its own IceServer with the same username and credential, so two
        // URLs give two servers.
        val iceServers = turn.urls.map { url ->
            PeerConnection.IceServer.builder(url)
                .setUsername(turn.username)
                .setPassword(turn.credential)
                .createIceServer()
        }
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            // RELAY keeps host and server-reflexive candidates out of gathering, so media flows
            // only through the TURN servers.
            iceTransportsType = PeerConnection.IceTransportsType.RELAY
            // MAXBUNDLE puts all media on a single transport, so only one relay allocation is
            // needed.
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        }
        // The !! makes construction throw if the factory returns no connection.
        peerConnection = factory.createPeerConnection(
            rtcConfig,
            object : PeerConnection.Observer {
                override fun onIceCandidate(candidate: IceCandidate) = listener.onLocalIce(candidate)
                // Only CONNECTED and FAILED are forwarded; states such as DISCONNECTED and CLOSED
                // reach the listener as nothing.
                override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                    if (newState == PeerConnection.PeerConnectionState.CONNECTED) listener.onConnected()
                    if (newState == PeerConnection.PeerConnectionState.FAILED) listener.onFailed()
                }
                override fun onSignalingChange(state: PeerConnection.SignalingState) {}
                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
                override fun onIceConnectionReceivingChange(receiving: Boolean) {}
                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
                override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
                override fun onAddStream(stream: MediaStream) {}
                override fun onRemoveStream(stream: MediaStream) {}
                override fun onDataChannel(channel: DataChannel) {}
                override fun onRenegotiationNeeded() {}
                override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {}
            },
        )!!
        peerConnection.addTrack(localTrack, listOf("stream0"))

        // Communication mode is needed for echo-cancelled voice routing; dispose puts it back to
        // MODE_NORMAL.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        // Starts on the default or earpiece route whatever route was active before.
        setSpeaker(false)
    }

    fun setListener(listener: Listener) { this.listener = listener }

    /**
     * The offer is handed to the listener as soon as it is created, without waiting for
     * setLocalDescription to finish, and that set goes through NoopSdpObserver, so a failure there
     * is not reported.
     */
    fun createOffer() {
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        }
        peerConnection.createOffer(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) {
                peerConnection.setLocalDescription(NoopSdpObserver, desc)
                listener.onLocalOffer(desc.description)
            }
            override fun onCreateFailure(error: String?) { listener.onFailed() }
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) { listener.onFailed() }
        }, constraints)
    }

    /**
     * Must follow setRemoteOffer, since an answer needs a remote offer already applied;
     * VoiceSession.applyRemoteOffer keeps that order.
     */
    fun createAnswer() {
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        }
        peerConnection.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) {
                peerConnection.setLocalDescription(NoopSdpObserver, desc)
                listener.onLocalAnswer(desc.description)
            }
            override fun onCreateFailure(error: String?) { listener.onFailed() }
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) { listener.onFailed() }
        }, constraints)
    }

    /**
     * A rejected SDP reports onFailed.
     */
    fun setRemoteOffer(sdp: String) {
        peerConnection.setRemoteDescription(
            remoteSdpObserver,
            SessionDescription(SessionDescription.Type.OFFER, sdp),
        )
    }

    /**
     * Uses the same observer as setRemoteOffer, so a rejected answer also ends in onFailed.
     */
    fun setRemoteAnswer(sdp: String) {
        peerConnection.setRemoteDescription(
            remoteSdpObserver,
            SessionDescription(SessionDescription.Type.ANSWER, sdp),
        )
    }

    /**
     * The candidate is passed straight to the connection; VoiceSession buffers candidates until a
     * remote description has been set.
     */
    fun addRemoteIce(sdpMid: String?, sdpMLineIndex: Int, candidate: String) {
        peerConnection.addIceCandidate(IceCandidate(sdpMid, sdpMLineIndex, candidate))
    }

    /**
     * Disabling the track silences the microphone while the connection and its negotiation stay
     * up.
     */
    fun setMuted(muted: Boolean) {
        localTrack.setEnabled(!muted)
    }

    /** Route audio to the loudspeaker (true) or the default/earpiece device (false) using the
     *  modern Android 12+ communication-device API with a speakerphone fallback. */
    fun setSpeaker(on: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (on) {
                val dev = audioManager.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                // When the device lists no built-in speaker, the route is left unchanged.
                if (dev != null) audioManager.setCommunicationDevice(dev)
            } else {
                audioManager.clearCommunicationDevice()
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = on
        }
    }

    /**
     * Runs later on the main thread. Each step is wrapped so one failure doesn't skip the rest:
     * the track and source go before the connection and the factory, the audio device module
     * after them, and the audio mode is restored last.
     */
    fun dispose() {
        Handler(Looper.getMainLooper()).post {
            runCatching { localTrack.dispose() }
            runCatching { audioSource.dispose() }
            runCatching { peerConnection.close() }
            runCatching { peerConnection.dispose() }
            runCatching { factory.dispose() }
            runCatching { adm.release() }
            audioManager.mode = AudioManager.MODE_NORMAL
        }
    }

    /** Reports a rejected remote description as a failure; other results are discarded. */
    private val remoteSdpObserver = object : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) { listener.onFailed() }
    }

    /**
     * Used for local descriptions, whose set results are not acted on.
     */
    private object NoopSdpObserver : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }
}
