/*
 * Adapts the view model's deleteSheetTask to a plain task-id callback.
 */
package com.bradelor.ordo.ui.mine

internal class MineTabDeleteSheetTask(private val model: MineViewModel) :
    (Long) -> Unit {
    override operator fun invoke(id: Long) {
        model.deleteSheetTask(id)
    }
}
