package com.bradelor.ordo.io

import android.content.Context
import android.net.Uri
import android.util.Log
import com.bradelor.ordo.core.fileName

/**
 * SAF document I/O for import and export.
 *
 * What's here:
 * - Reading back the text of a document the user picked to import.
 * - Writing an export blob to a location the user picked.
 * - The MIME types for the import picker.
 */
object ImportExportIo {

    const val MIME_JSON = "application/json"
    const val MIME_CSV = "text/csv"
    const val MIME_ICS = "text/calendar"
    const val MIME_MD = "text/markdown"

    /** Picker MIME types accepted for import (JSON, TXT, fallback). */
    val IMPORT_MIME_TYPES: Array<String> = arrayOf(
        MIME_JSON,
        "text/plain",
        "application/octet-stream",
    )

    fun suggestedName(kind: String, now: Long): String = fileName(kind, now)

    /**
     * Reads a picked document's text. Strips a leading UTF-8 BOM. Returns null
     * when the stream can't be opened or read.
     */
    fun readText(context: Context, uri: Uri): String? = try {
        // A null stream from the resolver skips use and yields null, the same as a read failure,
        // so callers can't tell the two apart.
        context.contentResolver.openInputStream(uri)?.use { input ->
            input.readBytes().toString(Charsets.UTF_8).removePrefix("\uFEFF")
        }
    } catch (t: Throwable) {
        // Only the URI is logged, never the document text.
        Log.w(TAG, "readText failed: uri=$uri", t)
        null
    }

    /** Writes an export blob to a user-created location. Returns false when no stream could be opened. */
    fun writeText(context: Context, uri: Uri, text: String): Boolean = try {
        // "wt" = write + truncate, so a shorter overwrite never leaves stale tail bytes.
        context.contentResolver.openOutputStream(uri, "wt")?.use { output ->
            output.write(text.toByteArray(Charsets.UTF_8))
            // True only after the whole byte array was written; a null stream falls through to
            // false below.
            true
        } ?: false
    } catch (t: Throwable) {
        Log.w(TAG, "writeText failed: uri=$uri", t)
        false
    }

    private const val TAG = "[ImportExportIo]"
}
