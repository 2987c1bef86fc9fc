package com.bradelor.ordo.data.entity

data class SubscriptionEntity(
    val id: Long = 0,
    val name: String = "",
    val url: String = "",
    val color: String = SUB_COLOR_DEFAULT,
    val lastSyncAt: Long = 0,
    val etag: String = ""
) {
    /**
     * Only a subscription with a non-empty url can be refreshed.
     */
    val isRefreshable: Boolean get() = url.isNotEmpty()
}
