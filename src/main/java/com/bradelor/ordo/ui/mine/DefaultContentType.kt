/*
 * A content-type function that maps every subscription, even a null one, to null.
 */
package com.bradelor.ordo.ui.mine

import com.bradelor.ordo.data.entity.SubscriptionEntity

internal object DefaultContentType : (SubscriptionEntity?) -> Any? {
    override fun invoke(item: SubscriptionEntity?): Any? = null
}
