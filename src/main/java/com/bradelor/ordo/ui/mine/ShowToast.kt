/*
 * Shows the pending toast message from the UI state, then tells the view model it was consumed.
 */
package com.bradelor.ordo.ui.mine

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State

fun showToast(
    context: Context,
    viewModel: SubscriptionViewModel,
    state: State<SubscriptionUiState>,
) {
    // A null toast shows nothing.
    state.value.toast?.let { message ->
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        viewModel.consumeToast()
    }
}
