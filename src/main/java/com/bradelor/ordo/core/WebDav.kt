/*
 * Pure helpers for WebDAV backup that turn a typed address into the backup file URL and its folder
 * URL, build a Basic auth header from WebDavConfig, parse HTTP dates, map failed status codes to
 * user-facing text and write the last-sync line. Nothing here keeps state, and -1 or 0 stands for
 * an unknown time.
 */
package com.bradelor.ordo.core

import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale

/**
 * WebDAV 备份的纯逻辑层——URL 拼接、HTTP 日期、错误提示、上次同步文案。
 */

internal const val WEBDAV_BACKUP_FILE_NAME = "ordo-backup.json"

/** 凭据明文保存的提示句。 */
const val WEBDAV_PLAINTEXT_NOTICE = "凭据以明文保存于本机"

internal const val WEBDAV_TIMEOUT_MS = 15_000
/**
 * Equals 16,777,216 bytes.
 */
internal const val WEBDAV_MAX_BODY_BYTES = 16 * 1024 * 1024
/**
 * WebDAV Multi-Status code.
 */
internal const val WEBDAV_MULTI_STATUS = 207

// ↓ 错误提示文案

internal const val WEBDAV_AUTH_TEXT = "认证失败（401）：检查用户名与应用密码"
internal const val WEBDAV_NO_COLLECTION_TEXT = "远端目录不存在（409）：先在网盘里建好这个文件夹"
internal const val WEBDAV_NOT_FOUND_TEXT = "地址不对（404）：检查 WebDAV 目录路径"
internal const val WEBDAV_TIMEOUT_TEXT = "连接超时：检查网络或地址是否可达"
internal const val WEBDAV_NO_BACKUP_TEXT = "远端还没有备份，先点「上传」"
internal const val WEBDAV_NOT_JSON_TEXT = "远端文件不是 JSON 备份，已放弃导入"

/**
 * 输入的地址 → 实际备份文件 URL：
 * - 已指向 .json 文件：原样
 * - 其余一律当目录：去掉尾斜杠后拼上固定文件名
 */
internal fun backupUrlOf(address: String): String {
    val trimmed = address.trim()
    if (trimmed.isEmpty()) return ""
    // The suffix match ignores case, so "a.JSON" is also kept as is.
    if (trimmed.endsWith(".json", ignoreCase = true)) return trimmed
    return "${trimmed.trimEnd('/')}/$WEBDAV_BACKUP_FILE_NAME"
}

/** 目录 URL：.json 地址取其所在目录，其余补尾斜杠。 */
internal fun collectionUrlOf(address: String): String {
    val trimmed = address.trim()
    if (trimmed.isEmpty()) return ""
    if (trimmed.endsWith(".json", ignoreCase = true)) {
        val lastSlash = trimmed.lastIndexOf('/')
        return if (lastSlash > 0) trimmed.substring(0, lastSlash + 1) else trimmed
    }
    return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
}

/** Basic 凭据头；用户名空则 null。 */
internal fun basicAuthOf(config: WebDavConfig): String? {
    // Only the user name is checked, so a blank password still yields a header.
    if (config.user.isBlank()) return null
    val raw = "${config.user}:${config.password}"
    return "Basic " + Base64.getEncoder().encodeToString(raw.toByteArray(Charsets.UTF_8))
}

/** RFC 1123 HTTP 日期 → epoch ms；缺失或无法解析返回 -1。 */
internal fun parseHttpDate(raw: String?): Long {
    val text = raw?.trim().orEmpty()
    if (text.isEmpty()) return -1L
    return runCatching {
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
            // Strict parsing rejects values such as day 32, and any parse exception also ends as
            // -1.
            isLenient = false
        }.parse(text)?.time ?: -1L
    }.getOrDefault(-1L)
}

/** 非成功码 → 呈给用户的提示。 */
internal fun webDavHttpFailureText(code: Int): String = when {
    // A 403 gets the same credentials message as a 401.
    code == HttpURLConnection.HTTP_UNAUTHORIZED ||
        code == HttpURLConnection.HTTP_FORBIDDEN -> WEBDAV_AUTH_TEXT

    code == HttpURLConnection.HTTP_NOT_FOUND -> WEBDAV_NOT_FOUND_TEXT

    code == HttpURLConnection.HTTP_CONFLICT -> WEBDAV_NO_COLLECTION_TEXT

    code == HttpURLConnection.HTTP_BAD_METHOD -> "远端不允许这个操作（405）：检查目录权限"

    // This check comes before the 500..599 range so that 507 keeps its own message.
    code == 507 -> "远端空间不足（507）"

    code in 500..599 -> "远端服务器出错（$code），稍后再试"

    else -> "远端返回 $code，同步未完成"
}

/** 同步状态文案，如「上次同步 · 昨天 20:14」。 */
internal fun lastSyncText(lastSyncAt: Long, now: Long): String =
    if (lastSyncAt <= 0L) {
        "尚未同步"
    } else {
        "上次同步 · ${Dates.formatFriendly(lastSyncAt, now)} " +
            Dates.formatTime(lastSyncAt)
    }

/** 远端备份是否比上次同步更新；任一时间未知则为 false。 */
internal fun remoteNewerThanLastSync(remoteLastModified: Long, lastSyncAt: Long): Boolean =
    remoteLastModified > 0L && lastSyncAt > 0L && remoteLastModified > lastSyncAt
