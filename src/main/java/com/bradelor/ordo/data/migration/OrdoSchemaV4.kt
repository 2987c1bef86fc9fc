/*
 * Builds the version 4 upgrade as one CREATE TABLE IF NOT EXISTS for subscriptions, which can
 * rerun safely without a column probe.
 */
package com.bradelor.ordo.data.migration

internal object OrdoSchemaV4 {
    const val CREATE_SUBSCRIPTIONS =
        "CREATE TABLE IF NOT EXISTS subscriptions (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL DEFAULT '', url TEXT NOT NULL DEFAULT '', color TEXT NOT NULL DEFAULT 'brand', last_sync_at INTEGER NOT NULL DEFAULT 0, etag TEXT NOT NULL DEFAULT '')"

    fun statements(): List<String> = listOf(CREATE_SUBSCRIPTIONS)
}
