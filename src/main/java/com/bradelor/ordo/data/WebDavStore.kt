package com.bradelor.ordo.data

import android.content.Context
import android.content.SharedPreferences
import com.bradelor.ordo.core.WebDavConfig

// WebDAV credentials and last sync time, kept in their own shared-prefs file
// (`ordo_webdav`).
class WebDavStore(private val prefs: SharedPreferences) {

    // Guarded reads: a storage read failure degrades to empty defaults.
    fun load(): WebDavConfig = try {
        // getString is nullable-typed even with a default, hence the elvis to an empty string.
        WebDavConfig(
            prefs.getString(KEY_ADDRESS, "") ?: "",
            prefs.getString(KEY_USER, "") ?: "",
            prefs.getString(KEY_PASSWORD, "") ?: "",
            prefs.getLong(KEY_LAST_SYNC_AT, 0L),
        )
    } catch (e: RuntimeException) {
        // Storage unavailable → degrade to an empty default for
        // the session.
        WebDavConfig()
    }

    // Persist only the credentials (three keys); last_sync_at is left intact.
    fun saveCredentials(address: String, user: String, password: String) {
        // One edit, so the three credential keys are applied together; apply writes
        // asynchronously.
        prefs.edit()
            .putString(KEY_ADDRESS, address)
            .putString(KEY_USER, user)
            .putString(KEY_PASSWORD, password)
            .apply()
    }

    fun setLastSyncAt(ts: Long) {
        // A separate edit, so the credentials are left untouched.
        prefs.edit().putLong(KEY_LAST_SYNC_AT, ts).apply()
    }

    companion object {
        const val PREF_NAME = "ordo_webdav"

        const val KEY_ADDRESS = "address"
        const val KEY_USER = "user"
        const val KEY_PASSWORD = "password"
        const val KEY_LAST_SYNC_AT = "last_sync_at"

        fun get(context: Context): WebDavStore {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            return WebDavStore(prefs)
        }
    }
}
