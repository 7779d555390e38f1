// Stand-in for the native WebRTC engine (org.webrtc): no media, no network. Plain Kotlin that keeps
// the library's API shape so the app compiles and runs off-device.
package org.webrtc

/** An SDP blob together with its role in the offer/answer exchange. */
class SessionDescription(
    @JvmField val type: Type,
    @JvmField val description: String,
) {
    /** The role of a description in the offer/answer exchange. */
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}
