/*
 * Plays one looping cue at a time from a raw resource with ringtone audio attributes; starting
 * either cue first stops and releases whatever is playing.
 */
package com.zalsavik.android.core.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import com.zalsavik.android.R

/** Looping ringtone and ringback cues played from raw resources. */
class VoiceCues(private val context: Context) {
    private var player: MediaPlayer? = null

    fun playRingtone() = play(R.raw.ringtone)
    fun playRingback() = play(R.raw.ringback)

    /**
     * Calling this while the same cue is playing restarts it from the beginning, because stop()
     * releases the old player first. If setup fails, the new player is released and player stays
     * null.
     */
    private fun play(resId: Int) {
        stop()
        val mp = MediaPlayer()
        mp.setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
        )
        try {
            // use closes the asset descriptor once the data source has been set; the player does
            // not need it open after that.
            context.resources.openRawResourceFd(resId).use { fd ->
                mp.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            }
            mp.isLooping = true
            mp.prepare()
            mp.start()
            player = mp
        } catch (_: Exception) {
            runCatching { mp.release() }
        }
    }

    /**
     * Stop and release are wrapped separately, so release is still attempted when stop throws on a
     * player in a bad state.
     */
    fun stop() {
        player?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        player = null
    }
}
