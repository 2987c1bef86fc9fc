package com.bradelor.ordo.io

import android.util.Log
import com.bradelor.ordo.core.WEBDAV_MAX_BODY_BYTES
import com.bradelor.ordo.core.WEBDAV_TIMEOUT_MS
import com.bradelor.ordo.core.WebDavConfig
import com.bradelor.ordo.core.backupUrlOf
import com.bradelor.ordo.core.basicAuthOf
import com.bradelor.ordo.core.collectionUrlOf
import com.bradelor.ordo.core.parseHttpDate
import com.bradelor.ordo.core.webDavHttpFailureText
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.URL

/**
 * Minimal WebDAV client backing WebDAV sync, built on `java.net.HttpURLConnection`.
 *
 * Address handling and failure-text mapping live in `core.WebDav`. What stays
 * here is the parts that need a socket: PROPFIND, streaming PUT, capped GET
 * and HEAD. Credentials are sent only in the `Authorization` header.
 */
object WebDavIo {

    /** Result of a single WebDAV request. */
    sealed interface WebDavOutcome {
        /**
         * lastModified stays -1 when no time was read; text is filled only by download.
         */
        data class Ok(val text: String = "", val lastModified: Long = -1L) : WebDavOutcome
        data class Failed(val reason: String) : WebDavOutcome
    }

    fun test(config: WebDavConfig): WebDavOutcome {
        val collection = collectionUrlOf(config.address)
        // An empty collection URL means no address is set, so no request is made.
        if (collection.isEmpty()) return WebDavOutcome.Failed("请先填写 WebDAV 地址")
        return try {
            propfind(collection, config)
        } catch (e: ProtocolException) {
            // The PROPFIND request was refused with a ProtocolException; fall back
            // to a plain GET on the same collection.
            Log.w(TAG, "propfind rejected, falling back to GET: ${e.message}")
            try {
                val code = plainGet(collection, config)
                if (isReachable(code)) WebDavOutcome.Ok() else WebDavOutcome.Failed(statusText(code))
            } catch (e2: Throwable) { failureOf(e2) }
        } catch (e: Throwable) { failureOf(e) }
    }

    fun upload(config: WebDavConfig, json: String): WebDavOutcome {
        val target = backupUrlOf(config.address)
        if (target.isEmpty()) return WebDavOutcome.Failed("请先填写 WebDAV 地址")
        val conn = openOrNull(target, config, "PUT") ?: return openFailure(target)
        return try {
            // The length comes from the encoded bytes, not the string length, so multi-byte UTF-8
            // characters match what fixed-length mode expects.
            val body = json.toByteArray(Charsets.UTF_8)
            conn.doOutput = true
            // Streaming length: don't buffer the payload, just declare and write.
            conn.setFixedLengthStreamingMode(body.size)
            conn.setRequestProperty(HEADER_CONTENT_TYPE, JSON_CONTENT_TYPE)
            conn.outputStream.use { it.write(body) }
            // Read only after the output stream is closed, so the code answers the complete body.
            val code = conn.responseCode
            if (isUploadOk(code)) {
                WebDavOutcome.Ok(lastModified = lastModifiedOf(conn))
            } else {
                drain(conn)
                WebDavOutcome.Failed(statusText(code))
            }
        } catch (t: Throwable) {
            failureOf(t)
        } finally { disconnect(conn) }
    }

    fun download(config: WebDavConfig): WebDavOutcome {
        val target = backupUrlOf(config.address)
        if (target.isEmpty()) return WebDavOutcome.Failed("请先填写 WebDAV 地址")
        val conn = openOrNull(target, config, "GET") ?: return openFailure(target)
        return try {
            val code = conn.responseCode
            // Only 200 counts; any other code, including other 2xx, becomes Failed.
            if (code != 200) {
                drain(conn)
                // 404 means a valid address that simply has nothing to restore yet.
                if (code == 404) return WebDavOutcome.Failed("远端还没有备份，先点「上传」")
                return WebDavOutcome.Failed(statusText(code))
            }
            // Null means the body passed the cap; no partial text is ever returned.
            val bytes = readCapped(conn) ?: return WebDavOutcome.Failed("远端文件超过 16 MB，已放弃导入")
            // BOM and surrounding whitespace go first so the JSON check below sees the first real
            // character.
            val text = bytes.toString(Charsets.UTF_8).removePrefix("\uFEFF").trim()
            // Only a JSON object counts as a backup; anything else, such as an
            // HTML error page, is rejected.
            if (!text.startsWith("{")) return WebDavOutcome.Failed("远端文件不是 JSON 备份，已放弃导入")
            WebDavOutcome.Ok(text = text, lastModified = lastModifiedOf(conn))
        } catch (t: Throwable) {
            failureOf(t)
        } finally { disconnect(conn) }
    }

    /**
     * Same checks as [download], but a HEAD request that asks only for the
     * backup's modification time.
     */
    fun lastModified(config: WebDavConfig): WebDavOutcome {
        val target = backupUrlOf(config.address)
        if (target.isEmpty()) return WebDavOutcome.Failed("请先填写 WebDAV 地址")
        // HEAD carries no body, so only the status and the Last-Modified header are read.
        val conn = openOrNull(target, config, "HEAD") ?: return openFailure(target)
        return try {
            val code = conn.responseCode
            if (code != 200) {
                drain(conn)
                if (code == 404) return WebDavOutcome.Failed("远端还没有备份，先点「上传」")
                return WebDavOutcome.Failed(statusText(code))
            }
            WebDavOutcome.Ok(lastModified = lastModifiedOf(conn))
        } catch (t: Throwable) {
            failureOf(t)
        } finally { disconnect(conn) }
    }

    private fun propfind(collection: String, config: WebDavConfig): WebDavOutcome {
        // Opened outside the try: HttpURLConnection rejects "PROPFIND" as a request method with a
        // ProtocolException, which reaches test and triggers the GET fallback.
        val conn = open(collection, config, "PROPFIND")
        // A ProtocolException raised while sending is rethrown for the same fallback; every other
        // throwable becomes Failed here.
        return try {
            // Depth 0 limits the query to the collection itself, so the reply doesn't list its
            // members.
            conn.setRequestProperty(HEADER_DEPTH, "0")
            val code = conn.responseCode
            drain(conn)
            if (isReachable(code)) WebDavOutcome.Ok() else WebDavOutcome.Failed(statusText(code))
        } catch (e: ProtocolException) { throw e }
        catch (t: Throwable) { failureOf(t) }
        finally { disconnect(conn) }
    }

    private fun plainGet(url: String, config: WebDavConfig): Int {
        val conn = open(url, config, "GET")
        return try {
            val code = conn.responseCode
            drain(conn)
            code
        } finally { disconnect(conn) }
    }

    /**
     * Opens a connection, or returns null when that fails so the caller can
     * answer with [openFailure].
     */
    private fun openOrNull(url: String, config: WebDavConfig, method: String): HttpURLConnection? =
        try { open(url, config, method) } catch (t: Throwable) {
            // Log the exception type only.
            Log.w(TAG, "open failed: ${t.javaClass.simpleName}")
            null
        }

    private fun openFailure(url: String): WebDavOutcome =
        WebDavOutcome.Failed(
            "地址无法访问（${if (url.startsWith("https://", ignoreCase = true)) "https" else "http"}）：检查是否是合法的 http(s) 链接"
        )

    private fun open(url: String, config: WebDavConfig, method: String): HttpURLConnection {
        // A malformed URL throws here, and a non-HTTP scheme gives a non-HTTP connection and an
        // IOException; openOrNull turns both into null.
        val conn = (URL(url).openConnection() as? HttpURLConnection)
            ?: throw IOException("not an http(s) connection")
        conn.requestMethod = method
        // 15 s timeouts so an unreachable server fails instead of hanging.
        conn.connectTimeout = WEBDAV_TIMEOUT_MS
        conn.readTimeout = WEBDAV_TIMEOUT_MS
        conn.instanceFollowRedirects = true
        conn.setRequestProperty(HEADER_ACCEPT, "application/json, text/plain, */*")
        conn.setRequestProperty(HEADER_USER_AGENT, UA_VALUE)
        // Header built here and never logged: credentials stay out of error text.
        basicAuthOf(config)?.let { conn.setRequestProperty(HEADER_AUTH, it) }
        return conn
    }

    /** Reads the body, aborting (returns null) once it exceeds the 16 MB backup size cap. */
    private fun readCapped(conn: HttpURLConnection): ByteArray? {
        // use closes the body stream before the caller's finally disconnects.
        conn.inputStream.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(BUFFER_BYTES)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                // Checked before writing: exactly 16 MiB (16,777,216 bytes) is accepted, one byte
                // more returns null. The loop ends when read returns -1.
                if (out.size() + n > WEBDAV_MAX_BODY_BYTES) return null
                out.write(buf, 0, n)
            }
            return out.toByteArray()
        }
    }

    // Close the error stream, if there is one.
    private fun drain(conn: HttpURLConnection) {
        try {
            conn.errorStream?.close()
        } catch (t: Throwable) {
            Log.w(TAG, "drain failed: ${t.javaClass.simpleName}")
        }
    }

    // Disconnects, logging instead of throwing.
    private fun disconnect(conn: HttpURLConnection) {
        try {
            conn.disconnect()
        } catch (t: Throwable) {
            Log.w(TAG, "disconnect failed: ${t.javaClass.simpleName}")
        }
    }

    // 404 gets a path-specific hint; other codes use the shared failure text.
    private fun statusText(code: Int): String =
        if (code == 404) "地址不对（404）：检查 WebDAV 目录路径" else webDavHttpFailureText(code)

    private fun lastModifiedOf(conn: HttpURLConnection) =
        parseHttpDate(conn.getHeaderField(HEADER_LAST_MODIFIED))

    private fun failureOf(t: Throwable): WebDavOutcome {
        // Log the exception class and message.
        Log.w(TAG, "request failed: ${t.javaClass.simpleName} / ${t.message}")
        // Timeouts are recognised by type or by a "timed out" message on a plain IOException;
        // every other throwable maps to the generic network text.
        return if (t is SocketTimeoutException || (t is IOException && t.message.orEmpty().contains("timed out", ignoreCase = true)))
            WebDavOutcome.Failed("连接超时：检查网络或地址是否可达")
        else
            WebDavOutcome.Failed("网络不可用或地址无法访问")
    }

    /**
     * Any of these means a server answered at that path; 207 is the PROPFIND multistatus reply and
     * 405 only says the method is refused there.
     */
    private fun isReachable(code: Int) = code == 200 || code == 207 || code == 301 || code == 302 || code == 405

    private fun isUploadOk(code: Int) = code == 200 || code == 201 || code == 204

    private const val TAG = "[WebDavIo]"
    private const val UA_VALUE = "Ordo/Android"

    private const val JSON_CONTENT_TYPE = "application/json; charset=utf-8"
    private const val HEADER_DEPTH = "Depth"
    private const val HEADER_CONTENT_TYPE = "Content-Type"
    private const val HEADER_ACCEPT = "Accept"
    private const val HEADER_USER_AGENT = "User-Agent"
    private const val HEADER_AUTH = "Authorization"

    private const val HEADER_LAST_MODIFIED = "Last-Modified"

    /** Chunk size for stream copies in [readCapped]. */
    private const val BUFFER_BYTES = 8 * 1024
}
