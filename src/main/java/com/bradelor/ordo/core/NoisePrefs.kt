/*
 * Holds the white-noise type and volume, with defaults "off" and 0.5, encoded through
 * serializeNoisePrefs.
 */
package com.bradelor.ordo.core

/**
 * 白噪音的一组偏好——纯数据。
 */
data class NoisePrefs(val type: String = "off", val volume: Double = 0.5) {
    fun encode(): String = serializeNoisePrefs(this)
    /** 当前是否在放（类型不是关 且 音量>0）。 */
    val isPlaying: Boolean get() = type != "off" && volume > 0.0
}
