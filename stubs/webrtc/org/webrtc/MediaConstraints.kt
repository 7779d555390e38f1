// Stand-in for the native WebRTC engine (org.webrtc): no media, no network. Plain Kotlin that keeps
// the library's API shape so the app compiles and runs off-device.
package org.webrtc

/** Key/value options passed to sources and to createOffer/createAnswer. */
class MediaConstraints {
    /** One constraint, e.g. OfferToReceiveAudio=true. */
    class KeyValuePair(private val key: String, private val value: String) {
        fun getKey(): String = key
        fun getValue(): String = value
    }

    @JvmField val mandatory: MutableList<KeyValuePair> = ArrayList()
}
