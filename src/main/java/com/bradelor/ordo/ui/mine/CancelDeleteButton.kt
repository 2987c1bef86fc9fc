/*
 * Cancel button of the delete confirmation, which works on the shared deleting state.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.bradelor.ordo.data.entity.SubscriptionEntity

@Composable
internal fun CancelDeleteButton(
    deleting: MutableState<SubscriptionEntity?>,
) {
    // Setting null undoes deleteAction, which stores the target in that same state.
    TextButton(
        onClick = { deleting.value = null },
    ) {
        Text("取消")
    }
}
