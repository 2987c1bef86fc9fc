/*
 * Renders the subscription at index as a SubscriptionRow, with callbacks built by refreshAction
 * and deleteAction. The row shows refreshing when the UI state's busyId equals its id.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bradelor.ordo.data.entity.SubscriptionEntity

/** 单订阅 item。 */
@Composable
internal fun LazyItemScope.SubscriptionItemContent(
    items: List<SubscriptionEntity>,
    viewModel: SubscriptionViewModel,
    state: State<SubscriptionUiState>,
    deleting: MutableState<SubscriptionEntity?>,
    index: Int,
) {
    run {
        // index must lie within items, because items[index] throws otherwise.
        val sub = items[index]
        val isBusy = state.value.busyId == sub.id
        SubscriptionRow(
            entity = sub,
            refreshing = isBusy,
            onRefresh = refreshAction(viewModel, sub),
            onDelete = deleteAction(sub, deleting),
        )
    }
}
