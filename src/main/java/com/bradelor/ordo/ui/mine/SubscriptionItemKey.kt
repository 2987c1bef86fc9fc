/*
 * Adapts a per-subscription key function to an index-based key lambda that returns
 * key(items[index]).
 */
package com.bradelor.ordo.ui.mine

import com.bradelor.ordo.data.entity.SubscriptionEntity

/**
 * `items(key=...)` 桥接：按下标取对应订阅的 key。
 */
internal class SubscriptionItemKey(
    private val key: (SubscriptionEntity) -> Any,
    private val items: List<SubscriptionEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
