/*
 * Fetches a calendar feed with an HTTP GET and turns every result into a FeedOutcome instead of
 * throwing. fetch sets timeouts and headers and turns a saved validator into a conditional header.
 * It maps 304 to NotModified and any other non-200 code to Failed, then reads the body through
 * readCapped and keeps it only if it looks like iCalendar text. On success validatorOf picks the
 * value to store for the next call, and looksLikeHttpDate later routes that value to the matching
 * request header.
 */
package com.bradelor.ordo.io

import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 订阅 ICS 的只读拉取。
 *
 *  - 只做 HTTP GET，不上传、不携带本地任何数据；
 *  - 使用用户给的 URL（仅去掉首尾空白），不替换 / 不降级 scheme；
 *  - 不设 Cookie / Authorization / 设备头，仅通用 Accept / User-Agent 标头；
 *  - 防腐：短超时、响应体上限、只认日历格式，异常 / 非日历一律归为 Failed，不上抛；
 *  - 条件刷新：把上次的 ETag / Last-Modified 透传成条件头，服务端 304 即 NotModified，省流量。
 *
 * 只负责拿回 .ics 文本（+ 新校验值），不做解析。
 */
object IcsFeedIo {
    private const val TAG = "[IcsFeedIo]"

    // 连接 / 读超时（毫秒）。
    const val TIMEOUT_MS = 10_000
    // 响应体大小上限，防异常大文件拖慢 / 耗内存。
    const val MAX_BODY_BYTES = 0x40_0000 // 4 MiB

    private const val HEADER_IF_NONE_MATCH = "If-None-Match"
    private const val HEADER_IF_MODIFIED_SINCE = "If-Modified-Since"
    private const val HEADER_ETAG = "ETag"
    private const val HEADER_LAST_MODIFIED = "Last-Modified"
    private const val HEADER_ACCEPT = "Accept"
    private const val HEADER_USER_AGENT = "User-Agent"
    private const val UA_VALUE = "Ordo/Android"

    private const val CODE_OK = 200
    private const val CODE_NOT_MODIFIED = 304

    sealed interface FeedOutcome {
        // body = 拉到的 .ics 原文；etag = 响应里的 ETag / Last-Modified（供下次条件刷新）。
        data class Ok(val body: String, val etag: String) : FeedOutcome
        // 服务端 304：未变更。
        data object NotModified : FeedOutcome
        // 任何失败（网络不可达 / 非 200、304 响应 / 超限 / 非日历 / 异常）：带说明，不抛。
        data class Failed(val reason: String) : FeedOutcome
    }

    /**
     * 拉取 [url] 的 .ics 文本。[validator] 为上次成功刷新拿到的 ETag / Last-Modified（空=无缓存，
     * 走无条件 GET）。同步阻塞：调用方放后台线程。任何异常内化为 Failed，不上抛。
     */
    fun fetch(url: String, validator: String): FeedOutcome {
        if (url.isBlank()) return FeedOutcome.Failed("订阅地址为空")
        var connection: HttpURLConnection? = null
        return try {
            // A URL that is not http(s), such as a file: address, opens a non-HTTP connection and
            // ends here as Failed before connection is set; a malformed URL throws and is caught
            // below.
            val conn = URL(url.trim()).openConnection() as? HttpURLConnection
                ?: return FeedOutcome.Failed("地址不支持 http(s) 拉取")
            connection = conn
            conn.requestMethod = "GET"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.instanceFollowRedirects = true
            // 仅语义标头，不带任何本地数据 / 设备标识；让订阅服务输出日历文本。
            conn.setRequestProperty(HEADER_ACCEPT, "text/calendar, text/plain, */*")
            conn.setRequestProperty(HEADER_USER_AGENT, UA_VALUE)
            // A value beginning with a weekday such as "Tue," goes out as If-Modified-Since;
            // anything else, e.g. a quoted ETag, goes out as If-None-Match.
            if (validator.isNotEmpty()) {
                if (looksLikeHttpDate(validator)) {
                    conn.setRequestProperty(HEADER_IF_MODIFIED_SINCE, validator)
                } else {
                    conn.setRequestProperty(HEADER_IF_NONE_MATCH, validator)
                }
            }

            // Reading responseCode sends the request, so every header must be set above this line.
            val code = conn.responseCode
            if (code == CODE_NOT_MODIFIED) return FeedOutcome.NotModified
            if (code != CODE_OK) return FeedOutcome.Failed("服务器返回 $code")

            val raw = readCapped(conn) ?: return FeedOutcome.Failed("响应过大，已忽略")
            // The UTF-8 byte order mark is dropped so that the calendar check and callers see the
            // text from its first real character.
            val text = String(raw, Charsets.UTF_8).removePrefix("\uFEFF")
            // 只认 .ics 日历格式，避免把 HTML 错误页 / 任意文本当事件摄入。
            if (!(text.contains("BEGIN:VCALENDAR", true) || text.contains("BEGIN:VEVENT", true))) {
                return FeedOutcome.Failed("不是日历格式")
            }
            FeedOutcome.Ok(text, validatorOf(conn))
        } catch (t: Throwable) {
            Log.w(TAG, "fetch failed: ${t.javaClass.simpleName} / ${t.message}")
            FeedOutcome.Failed("网络不可用或地址无法访问")
        } finally {
            try {
                // Runs on every path once the connection is assigned, including the early returns
                // for 304, non-200, oversize and non-calendar responses.
                connection?.disconnect()
            } catch (t: Throwable) {
                Log.w(TAG, "disconnect failed: ${t.message}")
            }
        }
    }

    // 顺序读满输入流，超过上限即放弃（返回 null）。
    private fun readCapped(connection: HttpURLConnection): ByteArray? = connection.inputStream.use { input ->
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        var read = input.read(buffer)
        while (read > 0) {
            // Checked before writing: with 4,194,000 bytes kept and 8192 more read, the sum
            // exceeds 4,194,304, so the whole body is dropped rather than truncated.
            if (out.size() + read > MAX_BODY_BYTES) return null
            out.write(buffer, 0, read)
            read = input.read(buffer)
        }
        out.toByteArray()
    }

    // 把响应的 ETag / Last-Modified 合成下次条件刷新的校验值；都没给即空串（下次无条件 GET）。
    private fun validatorOf(connection: HttpURLConnection): String =
        connection.getHeaderField(HEADER_ETAG)?.takeIf { it.isNotBlank() }?.trim()
            ?: connection.getHeaderField(HEADER_LAST_MODIFIED)?.trim().orEmpty()

    // 粗判一个校验值是 HTTP-date（Last-Modified / If-Modified-Since 用）还是 ETag。
    private val HTTP_DATE_PREFIXES = listOf("Mon,", "Tue,", "Wed,", "Thu,", "Fri,", "Sat,", "Sun,")

    private fun looksLikeHttpDate(value: String): Boolean {
        val v = value.trim()
        return v.isNotEmpty() && HTTP_DATE_PREFIXES.any { v.startsWith(it) }
    }
}
