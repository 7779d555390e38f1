// Stand-in for the native WebRTC engine (org.webrtc): no media, no network. Plain Kotlin that keeps
// the library's API shape so the app compiles and runs off-device. No microphone or speaker is
// opened; the module only records the options it was built with.
package org.webrtc.audio

import android.content.Context

/** The audio input/output a PeerConnectionFactory records from and plays to. */
interface AudioDeviceModule {
    /** Frees the module; here there is nothing open to free. */
    fun release()
}

/** The Java (AudioRecord/AudioTrack) audio device module. */
class JavaAudioDeviceModule private constructor(
    internal val context: Context,
    internal val useHardwareAcousticEchoCanceler: Boolean,
    internal val useHardwareNoiseSuppressor: Boolean,
) : AudioDeviceModule {
    override fun release() {}

    class Builder internal constructor(private val context: Context) {
        private var useHardwareAcousticEchoCanceler = false
        private var useHardwareNoiseSuppressor = false

        fun setUseHardwareAcousticEchoCanceler(useHardwareAcousticEchoCanceler: Boolean): Builder {
            this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler
            return this
        }

        fun setUseHardwareNoiseSuppressor(useHardwareNoiseSuppressor: Boolean): Builder {
            this.useHardwareNoiseSuppressor = useHardwareNoiseSuppressor
            return this
        }

        fun createAudioDeviceModule(): JavaAudioDeviceModule = JavaAudioDeviceModule(
            context,
            useHardwareAcousticEchoCanceler,
            useHardwareNoiseSuppressor,
        )
    }

    companion object {
        @JvmStatic
        fun builder(context: Context): Builder = Builder(context)
    }
}
