/*
 * Confirms a pending delete: a click first clears the shared `deleting` state, then asks the view
 * model to delete the given entity by its id.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.bradelor.ordo.data.entity.SubscriptionEntity
import com.bradelor.ordo.ui.theme.OrdoColors

@Composable
internal fun DeleteConfirmButton(
    viewModel: SubscriptionViewModel,
    entity: SubscriptionEntity,
    deleting: MutableState<SubscriptionEntity?>,
    colors: OrdoColors,
) {
    // The entity itself is not passed on; only its `id` is read when the click fires.
    TextButton(
        onClick = {
            deleting.value = null
            viewModel.delete(entity.id)
        },
    ) {
        DeleteButtonLabel(colors = colors)
    }
}
