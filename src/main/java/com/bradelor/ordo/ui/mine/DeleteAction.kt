/*
 * Builds a click handler that stores item as the pending deletion target.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.runtime.MutableState
import com.bradelor.ordo.data.entity.SubscriptionEntity

fun deleteAction(item: SubscriptionEntity, deleting: MutableState<SubscriptionEntity?>) = { deleting.value = item }
