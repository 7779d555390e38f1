// Stand-in for the native WebRTC engine (org.webrtc): no media, no network. Plain Kotlin that keeps
// the library's API shape so the app compiles and runs off-device.
package org.webrtc

import android.content.Context
import org.webrtc.audio.AudioDeviceModule
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Builds audio sources, tracks and peer connections. Like the library, it owns one signaling
 * thread: every observer callback of its peer connections runs there, in call order.
 * [initialize] must have been called before a factory is built.
 */
class PeerConnectionFactory private constructor(internal val audioDeviceModule: AudioDeviceModule?) {

    /** Process-wide options for [initialize]. */
    class InitializationOptions private constructor(
        internal val applicationContext: Context,
        internal val enableInternalTracer: Boolean,
    ) {
        class Builder internal constructor(private val applicationContext: Context) {
            private var enableInternalTracer = false

            fun setEnableInternalTracer(enableInternalTracer: Boolean): Builder {
                this.enableInternalTracer = enableInternalTracer
                return this
            }

            fun createInitializationOptions(): InitializationOptions =
                InitializationOptions(applicationContext, enableInternalTracer)
        }

        companion object {
            @JvmStatic
            fun builder(applicationContext: Context): Builder = Builder(applicationContext)
        }
    }

    class Builder internal constructor() {
        private var audioDeviceModule: AudioDeviceModule? = null

        fun setAudioDeviceModule(audioDeviceModule: AudioDeviceModule): Builder {
            this.audioDeviceModule = audioDeviceModule
            return this
        }

        /** Throws IllegalStateException when [initialize] was not called first. */
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initializationOptions != null) {
                "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory."
            }
            return PeerConnectionFactory(audioDeviceModule)
        }
    }

    companion object {
        @Volatile
        private var initializationOptions: InitializationOptions? = null

        /** Loads the (absent) native library once per process; later calls are harmless. */
        @JvmStatic
        fun initialize(options: InitializationOptions) {
            initializationOptions = options
        }

        @JvmStatic
        fun builder(): Builder = Builder()
    }

    private val signalingThread: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "signaling_thread").apply { isDaemon = true }
    }

    @Volatile
    private var disposed = false

    fun createAudioSource(constraints: MediaConstraints): AudioSource {
        checkAlive()
        return AudioSource()
    }

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack {
        checkAlive()
        check(!source.disposed) { "MediaSource has been disposed." }
        return AudioTrack(id, source)
    }

    /** Never null here; the library returns null when the native side refuses the config. */
    fun createPeerConnection(
        rtcConfig: PeerConnection.RTCConfiguration,
        observer: PeerConnection.Observer,
    ): PeerConnection? {
        checkAlive()
        return PeerConnection(rtcConfig, observer, signalingThread)
    }

    /** Stops the signaling thread; callbacks already queued for closed connections are dropped. */
    fun dispose() {
        checkAlive()
        disposed = true
        signalingThread.shutdown()
    }

    private fun checkAlive() {
        check(!disposed) { "PeerConnectionFactory has been disposed." }
    }
}
