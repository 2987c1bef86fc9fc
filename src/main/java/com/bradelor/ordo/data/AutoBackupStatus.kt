package com.bradelor.ordo.data

/**
 * 自动备份状态。
 *
 * - [count]：自动备份文件数。
 * - [lastAt]：最新一份的 epoch millis。
 */
data class AutoBackupStatus(val count: Int, val lastAt: Long)
