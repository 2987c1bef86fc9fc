/*
 * Adapts a per-subscription contentType function to the index-based form lazy items() expects, by
 * passing items[index] to it.
 */
package com.bradelor.ordo.ui.mine

import com.bradelor.ordo.data.entity.SubscriptionEntity

/** `items(contentType=...)` 桥接：按下标取对应订阅的 contentType。 */
internal class SubscriptionItemContentType(
    private val contentType: (SubscriptionEntity) -> Any?,
    private val items: List<SubscriptionEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
