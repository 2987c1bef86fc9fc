/*
 * A task-id callback that closes the sheet, then passes the id onward.
 */
package com.bradelor.ordo.ui.mine

internal class MineTabOpenSheetTask(
    private val model: MineViewModel,
    private val onOpenTask: (Long) -> Unit,
) : (Long) -> Unit {
    override operator fun invoke(id: Long) {
        // Closing happens before onOpenTask.
        model.closeSheet()
        onOpenTask(id)
    }
}
