// Stand-in for the native WebRTC engine (org.webrtc): no media, no network. Plain Kotlin that keeps
// the library's API shape so the app compiles and runs off-device. Sources and tracks only keep
// their flags; no microphone is opened and no samples flow.
package org.webrtc

/** A media source; after dispose it is released. */
open class MediaSource internal constructor() {
    @Volatile
    internal var disposed = false
        private set

    open fun dispose() {
        disposed = true
    }
}

/** The (silent) microphone source an AudioTrack is built on. */
class AudioSource internal constructor() : MediaSource()

/**
 * A track with an enabled flag. A disabled track sends silence. After dispose the track is
 * released and using it throws, as with the library.
 */
open class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    @Volatile
    private var enabled = true

    @Volatile
    private var disposed = false

    fun id(): String = checkAlive().id

    fun kind(): String = checkAlive().kind

    fun enabled(): Boolean = checkAlive().enabled

    /** Returns true when the flag was applied. */
    fun setEnabled(enable: Boolean): Boolean {
        checkAlive().enabled = enable
        return true
    }

    open fun dispose() {
        checkAlive()
        disposed = true
    }

    private fun checkAlive(): MediaStreamTrack {
        check(!disposed) { "MediaStreamTrack has been disposed." }
        return this
    }
}

/** An audio track fed by [source]. */
class AudioTrack internal constructor(id: String, internal val source: AudioSource) :
    MediaStreamTrack(id, "audio")

/** A remote stream; never produced by this stand-in, which receives no media. */
class MediaStream internal constructor()

/** Sends one local track on a peer connection under the given stream ids. */
class RtpSender internal constructor(
    internal val track: MediaStreamTrack,
    internal val streamIds: List<String>,
)

/** Receives one remote track; never produced by this stand-in. */
class RtpReceiver internal constructor()

/** A data channel; never produced by this stand-in. */
class DataChannel internal constructor()
