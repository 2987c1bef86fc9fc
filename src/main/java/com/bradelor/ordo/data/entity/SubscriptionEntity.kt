/*
 * Room row for the subscriptions table: name, url, colour (default SUB_COLOR_DEFAULT), last sync
 * time and etag.
 */
package com.bradelor.ordo.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "subscriptions")
data class SubscriptionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String = "",
    val url: String = "",
    val color: String = SUB_COLOR_DEFAULT,
    @ColumnInfo(name = "last_sync_at") val lastSyncAt: Long = 0,
    val etag: String = ""
) {
    /**
     * False when url is empty, the default.
     */
    val isRefreshable: Boolean get() = url.isNotEmpty()
}
