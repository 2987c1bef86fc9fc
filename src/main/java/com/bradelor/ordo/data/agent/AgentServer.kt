/*
 * Routes each request in a fixed order: ping is answered first with no body handling, then every
 * other request has its body capped and read before the method and path are checked. A POST to
 * /mcp must carry the exact bearer token before AgentTools.handleRpc gets the body. A string
 * result becomes a 200 reply, a null result becomes 202, and a thrown error becomes a JSON-RPC
 * internal error that is still sent with 200.
 */
package com.bradelor.ordo.data.agent

import android.util.Log
import com.bradelor.ordo.data.OrdoRepository
import fi.iki.elonen.NanoHTTPD
import java.io.DataInputStream
import org.json.JSONObject

/**
 * Localhost/LAN HTTP endpoint speaking MCP.
 *
 *  GET  /api/v1/ping  -> health (unauthenticated) — app name/version/status
 *  POST /mcp          -> JSON-RPC 2.0 MCP request (Authorization: Bearer <token>)
 *
 * Binds 127.0.0.1 by default; allow-LAN flips to 0.0.0.0. Bearer-token auth
 * on /mcp. Body size is capped.
 */
class AgentServer(
    repo: OrdoRepository,
    private val config: AgentConfig,
) : NanoHTTPD(
    if (config.allowLan) "0.0.0.0" else "127.0.0.1",
    config.port,
) {
    private val tools: AgentTools = AgentTools(repo)

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri ?: "/"
        if (session.method == Method.GET && uri == "/api/v1/ping") {
            return json(
                Response.Status.OK,
                JSONObject().put("ok", true).put("app", "ordo").put("version", "0.31.1"),
            )
        }

        // Cap body size.
        val contentLength = session.headers["content-length"]?.toLongOrNull() ?: 0L
        // A missing or non-numeric Content-Length counts as 0, so the body is treated as empty; a
        // declared 2000000 exceeds BODY_LIMIT and gets 413 without anything being read.
        if (contentLength > BODY_LIMIT) {
            return json(Response.Status.PAYLOAD_TOO_LARGE, JSONObject().put("error", "body too large"))
        }

        val body: String = if (contentLength > 0L) {
            try {
                // Read as UTF-8, as JSON text is, whatever charset the Content-Type names.
                val bytes = ByteArray(contentLength.toInt())
                // readFully blocks until exactly Content-Length bytes arrive; a stream that ends
                // early throws and yields 400.
                DataInputStream(session.inputStream).readFully(bytes)
                String(bytes, Charsets.UTF_8)
            } catch (t: Throwable) {
                return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "bad body"))
            }
        } else {
            ""
        }

        if (session.method == Method.POST && uri == "/mcp") {
            val auth = session.headers["authorization"] ?: ""
            // NanoHTTPD keys headers in lowercase; after trimming, the value must equal "Bearer "
            // plus the token exactly, with case included.
            val tOk = auth.trim() == "Bearer ${config.token}"
            if (!tOk) {
                return json(Response.Status.UNAUTHORIZED, JSONObject().put("error", "unauthorized"))
            }

            val response: String? = try {
                tools.handleRpc(body)
            } catch (t: Throwable) {
                Log.w(TAG, "mcp handle failed", t)
                """{"jsonrpc":"2.0","id":null,"error":{"code":-32603,"message":"internal error"}}"""
            }
            // A null reply from handleRpc gets 202 with an empty JSON object rather than a
            // JSON-RPC message.
            if (response == null) {
                return newFixedLengthResponse(Response.Status.ACCEPTED, "application/json", "{}")
            }
            return newFixedLengthResponse(
                Response.Status.OK, "application/json; charset=utf-8", response,
            )
        }

        // Reached by any other method or path, including GET /mcp, after its body has already been
        // read.
        return json(Response.Status.NOT_FOUND, JSONObject().put("error", "not found"))
    }

    private fun json(status: Response.Status, obj: JSONObject): Response {
        return newFixedLengthResponse(
            status, "application/json; charset=utf-8", obj.toString(),
        )
    }

    companion object {
        private const val TAG = "OrdoAgent"
        private const val BODY_LIMIT: Long = 1_048_576
    }
}
