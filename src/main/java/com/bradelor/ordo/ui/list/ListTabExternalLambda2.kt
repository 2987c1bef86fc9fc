package com.bradelor.ordo.ui.list

import androidx.compose.runtime.Composer

// Restart lambda for `ListTab`: forwards the captured arguments together with the composer.
class ListTabExternalLambda2(val text: String, val secondaryText: String, val color: Long, val state: ListUiState, val secondaryColor: Long, val onAction: (String) -> Unit, val viewModel: ListViewModel, val changedFlags: Int) : Function2<Composer, Int, Unit> {
    /**
     * Every restart reuses the arguments captured at construction; only the composer and the force
     * value come from the caller.
     */
    override fun invoke(composer: Composer, force: Int) {
        listTabLambda(text, secondaryText, color, state, secondaryColor, onAction, viewModel, changedFlags, composer, force)
    }
}
