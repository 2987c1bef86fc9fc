package com.bradelor.ordo.ui.mine

import com.bradelor.ordo.data.entity.SubscriptionEntity

/**
 * 订阅列表的单一 UiState。`busyId` 为正在操作的条目 id；保存中由 `saving` 单独控制。
 */
data class SubscriptionUiState(
    val loading: Boolean = false,
    val items: List<SubscriptionEntity> = emptyList(),
    val busyId: Long = 0L,
    val saving: Boolean = false,
    /** 一次性提示文案。 */
    val toast: String? = null,
)
