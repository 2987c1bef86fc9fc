package com.bradelor.ordo.core

/**
 * 计时快照:状态、剩余毫秒、已用毫秒。
 */
data class FocusTick(
    val state: String,
    val remainMs: Long,
    val elapsedMs: Long,
)
