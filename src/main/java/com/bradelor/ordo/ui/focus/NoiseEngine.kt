/*
 * Plays looping mono noise through one AudioTrack held by this singleton. apply clamps the volume
 * and pauses playback when inactive, silent or not a noise kind; otherwise ensureTrack reuses the
 * track for the same kind or builds a new static looping buffer. stop only pauses and keeps the
 * buffer, while release frees it so the next apply rebuilds.
 */
package com.bradelor.ordo.ui.focus

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import com.bradelor.ordo.core.isNoiseKind
import com.bradelor.ordo.core.noisePcm16

object NoiseEngine {
    private const val TAG = "[NoiseEngine]"
    private const val SAMPLE_RATE = 44100
    private var track: AudioTrack? = null
    private var trackType: String = "off"
    private var volume: Float = 0.5f

    fun apply(type: String, volume: Double, active: Boolean) {
        // NaN, zero and negative volumes become 0, which leads to stop; values above 1 are capped,
        // so 1.7 plays at 1.0.
        val v = if (volume.isNaN() || volume <= 0) 0f else volume.coerceAtMost(1.0).toFloat()
        if (!active || !isNoiseKind(type) || v <= 0f) {
            stop()
            return
        }
        val t = ensureTrack(type, v) ?: return
        try {
            t.setVolume(v)
            // play is called only when not already playing, so repeated apply calls just change
            // the volume.
            if (t.playState != AudioTrack.PLAYSTATE_PLAYING) t.play()
            this.volume = v
        } catch (ex: Throwable) {
            Log.w(TAG, "play failed: ${ex.message}")
            stop()
        }
    }

    fun stop() {
        val t = track ?: return
        try {
            if (t.playState == AudioTrack.PLAYSTATE_PLAYING) t.pause()
        } catch (ex: Throwable) {
            Log.w(TAG, "pause failed: ${ex.message}")
        }
    }

    fun release() {
        val t = track
        // State is cleared before the native calls, so a failure in them still leaves the object
        // ready to build a fresh track.
        track = null
        trackType = "off"
        if (t == null) return
        try {
            t.pause()
            t.flush()
            t.release()
        } catch (ex: Throwable) {
            Log.w(TAG, "release failed: ${ex.message}")
        }
    }

    fun isPlaying(): Boolean = try {
        track?.playState == AudioTrack.PLAYSTATE_PLAYING
    } catch (_: Throwable) {
        false
    }

    private fun ensureTrack(type: String, vol: Float): AudioTrack? {
        val existing = track
        if (existing != null && trackType == type) return existing
        release()
        return try {
            val pcm = noisePcm16(type, SAMPLE_RATE, 2.0, System.nanoTime())
            // Each sample is a 16-bit short taking two bytes, so a 1000-sample clip needs a
            // 2000-byte static buffer.
            val byteLen = pcm.size * 2
            val audioAttrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            val format = AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build()
            val t = AudioTrack.Builder()
                .setAudioAttributes(audioAttrs)
                .setAudioFormat(format)
                .setBufferSizeInBytes(byteLen)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()
            val written = t.write(pcm, 0, pcm.size, AudioTrack.WRITE_BLOCKING)
            // A non-positive count means nothing usable was loaded, so the track is released
            // rather than kept silent.
            if (written <= 0) {
                t.release()
                Log.w(TAG, "write failed: $written")
                return null
            }
            // Loop count -1 repeats frames 0 to the clip end indefinitely; in mono one frame is
            // one sample.
            t.setLoopPoints(0, pcm.size, -1)
            t.setVolume(vol)
            track = t
            trackType = type
            t
        } catch (ex: Throwable) {
            Log.w(TAG, "AudioTrack create failed: ${ex.message}")
            null
        }
    }
}
