package com.bradelor.ordo.ui.mine

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bradelor.ordo.data.entity.SubscriptionEntity

/** 单订阅 item。 */
internal class SubscriptionItemContent(
    private val items: List<SubscriptionEntity>,
    private val viewModel: SubscriptionViewModel,
    private val state: State<SubscriptionUiState>,
    private val deleting: MutableState<SubscriptionEntity?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val sub = items[index]
        // Only the row whose id equals busyId is marked busy.
        val isBusy = state.value.busyId == sub.id
        // onDelete only records the entity in deleting. Nothing is removed here.
        SubscriptionRow(
            sub = sub,
            isBusy = isBusy,
            onSelect = { viewModel.select(sub) },
            onDelete = { deleting.value = sub },
        )
    }
}
