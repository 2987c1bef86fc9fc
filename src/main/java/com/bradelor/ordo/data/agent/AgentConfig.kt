/*
 * Persists the agent's on/off switch, port, access token and LAN flag in a private
 * SharedPreferences file; read fills in defaults and creates a token on first use, and write
 * stores all four fields back.
 */
package com.bradelor.ordo.data.agent

import android.content.Context
import java.util.UUID

data class AgentConfig(
    val enabled: Boolean = false,
    val port: Int = DEFAULT_PORT,
    val token: String = "",
    val allowLan: Boolean = false,
) {
    companion object {
        const val DEFAULT_PORT = 7717
        private const val FILE = "ordo_agent"
        private const val K_ENABLED = "enabled"
        private const val K_PORT = "port"
        private const val K_TOKEN = "token"
        private const val K_LAN = "allow_lan"

        /**
         * Yields "ordo_" followed by the 32 hex characters left once the four dashes of a random
         * UUID are dropped.
         */
        fun newToken(): String = "ordo_" + UUID.randomUUID().toString().replace("-", "")

        fun read(ctx: Context): AgentConfig {
            val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            val enabled = sp.getBoolean(K_ENABLED, false)
            val port = sp.getInt(K_PORT, DEFAULT_PORT)
            var tok = sp.getString(K_TOKEN, "") ?: ""
            // A missing or empty token is replaced and saved at once, so later reads and the
            // server all see the same value.
            if (tok.isEmpty()) {
                tok = newToken()
                sp.edit().putString(K_TOKEN, tok).apply()
            }
            val lan = sp.getBoolean(K_LAN, false)
            return AgentConfig(enabled, port, tok, lan)
        }

        fun write(ctx: Context, cfg: AgentConfig) {
            ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                .putBoolean(K_ENABLED, cfg.enabled)
                .putInt(K_PORT, cfg.port)
                .putString(K_TOKEN, cfg.token)
                .putBoolean(K_LAN, cfg.allowLan)
                .apply()
        }
    }
}
