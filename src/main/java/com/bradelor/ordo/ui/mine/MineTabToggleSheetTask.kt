/*
 * Adapts the view model's toggleSheetTask to a plain task-id callback.
 */
package com.bradelor.ordo.ui.mine

internal class MineTabToggleSheetTask(private val model: MineViewModel) :
    (Long) -> Unit {
    override operator fun invoke(id: Long) {
        model.toggleSheetTask(id)
    }
}
