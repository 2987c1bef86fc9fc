/*
 * Builds a handler that refreshes this subscription through the view model by id.
 */
package com.bradelor.ordo.ui.mine

import com.bradelor.ordo.data.entity.SubscriptionEntity

fun refreshAction(viewModel: SubscriptionViewModel, item: SubscriptionEntity) = { viewModel.refresh(item.id) }
