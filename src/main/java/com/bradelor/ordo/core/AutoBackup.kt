/*
 * Builds and parses the timestamped names of automatic backup files in Dates.zone, and uses the
 * parsed stamp as the only test of whether a name is one of these backups. backupCount,
 * latestBackupStamp and backupPrunePlan all ignore any name that parses to 0. needsAutoBackup
 * compares the latest stamp with now against a one-day interval. Pruning sorts the plain names,
 * which gives time order only because the name has a fixed width.
 */
package com.bradelor.ordo.core

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDateTime

// ── 自动备份：纯逻辑 ──
//
// 本文件只放可单测的纯逻辑：
//  · 备份文件名约定（带时间戳，字典序即时间序）；
//  · 从文件名反解时间（用于展示「上次自动备份」与排序）；
//  · 给定已有备份名单，算出「超出 keep 上限、该删掉哪些」的计划；
//  · 文案。
// 时间戳固定用 [Dates.zone]。

/** 每多少毫秒跑一次自动备份：一天。 */
const val AUTO_BACKUP_INTERVAL_MS: Long = 24L * 60 * 60 * 1000

/** 固定保留的自动备份份数——超出即删最旧的。 */
const val AUTO_BACKUP_KEEP: Int = 7

/**
 * backupFileName and parseBackupStamp must use the same prefix and suffix, or existing backups
 * stop being counted and pruned.
 */
private const val BACKUP_PREFIX = "ordo-backup-"
private const val BACKUP_SUFFIX = ".json"

/** 补足两位数字。 */
private fun pad2(n: Int): String = if (n < 10) "0$n" else n.toString()

/**
 * 生成自动备份文件名：`ordo-backup-yyyyMMdd-HHmmss.json`。
 *
 * 用固定宽度（4 位年 + 两位月日时分秒）让下游做「按字典序倒序即按时间新→旧排序」时不必解析数字。
 */
fun backupFileName(at: Long): String {
    // Each field is zero-padded, so month 3 and second 7 become 03 and 07.
    val z = Instant.ofEpochMilli(at).atZone(Dates.zone)
    return "$BACKUP_PREFIX${z.year}${pad2(z.monthValue)}${pad2(z.dayOfMonth)}-" +
        "${pad2(z.hour)}${pad2(z.minute)}${pad2(z.second)}$BACKUP_SUFFIX"
}

private val BACKUP_MID_RE = Regex("^\\d{8}-\\d{6}$") // yyyyMMdd-HHmmss

/**
 * 从备份文件名反解时间戳；非本约定来的名字返回 0（让排序与统计自然把它排除在外，不污染）。
 * 注意：仅做格式校验 + 字段范围校验。
 */
fun parseBackupStamp(name: String): Long {
    if (!name.startsWith(BACKUP_PREFIX) || !name.endsWith(BACKUP_SUFFIX)) return 0L
    // For a name that follows the convention, what remains is exactly 15 characters: 8 digits, a
    // dash, then 6 digits.
    val mid = name.substring(BACKUP_PREFIX.length, name.length - BACKUP_SUFFIX.length)
    // After the regex match every field is known to be digits, so the toInt calls below cannot
    // throw; index 8 holds the dash and is skipped.
    if (!BACKUP_MID_RE.matches(mid)) return 0L
    val y = mid.substring(0, 4).toInt()
    val mo = mid.substring(4, 6).toInt()
    val d = mid.substring(6, 8).toInt()
    val h = mid.substring(9, 11).toInt()
    val mi = mid.substring(11, 13).toInt()
    val s = mid.substring(13, 15).toInt()
    return try {
        // A value such as month 13 or hour 25 passes the regex but makes LocalDateTime.of throw,
        // and the catch turns that into 0.
        LocalDateTime.of(y, mo, d, h, mi, s).atZone(Dates.zone).toInstant().toEpochMilli()
    } catch (_: DateTimeException) {
        0L
    }
}

/** 统计「是本 app 约定的自动备份文件」的数量。 */
fun backupCount(names: List<String>): Int = names.count { parseBackupStamp(it) > 0L }

/** 取最近一份自动备份的时间戳（0 = 尚无自动备份）。 */
fun latestBackupStamp(names: List<String>): Long =
    names.fold(0L) { latest, name -> maxOf(latest, parseBackupStamp(name)) }

/**
 * 按保留上限给出「应删除」名单：把所有合法自动备份按文件名（即时间）倒序，前 [keep] 份保留，其余返回。
 * 非合法名（没约定前缀/不合格式）一律不动——不误删无关文件。
 */
fun backupPrunePlan(names: List<String>, keep: Int): List<String> {
    // A descending string sort puts the newest first, because every name shares the prefix and has
    // fixed-width digits.
    val valid = names.filter { parseBackupStamp(it) > 0L }
        .sortedDescending()
    // A negative keep is treated as 0, so every valid backup is listed for deletion.
    val k = if (keep < 0) 0 else keep
    // With 9 valid names and keep 7, the result is the 2 oldest names.
    return if (valid.size <= k) emptyList() else valid.drop(k)
}

/** 「已保留份数」展示文案。lastAt 同 0 = 尚无。 */
fun backupCountText(count: Int, lastAt: Long): String =
    if (count <= 0 || lastAt <= 0L) "暂无自动备份" else "已保留 $count 份"

/**
 * 是否该跑一次自动备份（每天一次）：从未备份（stamp 0）→ 跑；距上次 ≥ [AUTO_BACKUP_INTERVAL_MS] → 跑。
 *
 * 注意 now < stamp（设备时钟回拨）时 diff 为负 < interval → 不跑。
 */
fun needsAutoBackup(lastAt: Long, now: Long): Boolean =
    if (lastAt <= 0L) true else (now - lastAt) >= AUTO_BACKUP_INTERVAL_MS
