package com.bradelor.ordo.core

import java.util.Random
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Synthesises short mono loops for the white/pink/brown noise sources — pure and
 * deterministic. white = uniform; pink = a three-pole filtered white; brown = leaky-integrated
 * white. A fixed seed makes each colour stable across runs.
 */

/** Default loop length in seconds. */
const val NOISE_SECONDS = 2.0

/** The three supported noise colours. */
val NOISE_KINDS = listOf("white", "pink", "brown")

/** True only for a registered noise colour token. */
fun isNoiseKind(type: String) = type in NOISE_KINDS

/** Frame count of a [seconds]-long mono loop at [sampleRate]. Guards invalid rate/seconds. */
fun noiseSampleCount(sampleRate: Int, seconds: Double = NOISE_SECONDS): Int {
    // A non-positive rate falls back to 44100 Hz, so a bad rate never yields an empty or negative
    // buffer.
    val rate = if (sampleRate > 0) sampleRate else 44_100
    // NaN needs its own check because NaN <= 0.0 is false and would otherwise pass through.
    val s = if (seconds.isNaN() || seconds <= 0.0) NOISE_SECONDS else seconds
    // For example, 44100 * 2.0 gives 88200 frames. A very short duration still gets one frame:
    // floor(44100 * 0.00001) = 0 becomes 1.
    return floor(rate * s).toInt().coerceAtLeast(1)
}

/**
 * A mono float[-1f,1f] noise loop of one [kind] colour. Unknown kind → white (the default).
 * Deterministic via [seed].
 */
fun synthNoise(kind: String, sampleRate: Int, seconds: Double = NOISE_SECONDS, seed: Long = 0L): FloatArray {
    val n = noiseSampleCount(sampleRate, seconds)
    val out = FloatArray(n)
    val rng = Random(seed)
    when (kind) {
        "pink" -> {
            var b0 = 0.0
            var b1 = 0.0
            var b2 = 0.0
            for (i in 0 until n) {
                val w = rng.nextDouble() * 2.0 - 1.0
                b0 = 0.99765 * b0 + w * 0.0990460
                b1 = 0.96300 * b1 + w * 0.2965164
                b2 = 0.57000 * b2 + w * 1.0526913
                // The weighted sum can leave [-1, 1] even after the 0.28 scale, so it is clamped.
                out[i] = clampSample((b0 + b1 + b2 + w * 0.1848) * 0.28)
            }
        }
        "brown" -> {
            var last = 0.0
            for (i in 0 until n) {
                val white = rng.nextDouble() * 2.0 - 1.0
                // If last starts in [-1, 1], dividing by 1.02 keeps it there. The factor 3.5 can
                // push it past 1, which is why the result is clamped.
                last = (last + 0.02 * white) / 1.02
                out[i] = clampSample(last * 3.5)
            }
        }
        else -> { // white (and any unknown value)
            // Uniform white already lies in [-1, 1), so no clamp is needed.
            for (i in 0 until n) out[i] = (rng.nextDouble() * 2.0 - 1.0).toFloat()
        }
    }
    return out
}

/** 16-bit PCM version of [synthNoise]. */
fun noisePcm16(kind: String, sampleRate: Int, seconds: Double = NOISE_SECONDS, seed: Long = 0L): ShortArray {
    val f = synthNoise(kind, sampleRate, seconds, seed)
    // Samples are within [-1, 1], so the result stays within ±32767.
    return ShortArray(f.size) { (f[it] * Short.MAX_VALUE).roundToInt().toShort() }
}

private fun clampSample(value: Double): Float = when {
    value > 1.0 -> 1f
    value < -1.0 -> -1f
    else -> value.toFloat()
}
