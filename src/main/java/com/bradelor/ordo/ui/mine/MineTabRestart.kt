/*
 * Stores the mine tab's eight action callbacks, its view model and two captured int masks. When
 * Compose invokes it with a composer and change bits, it hands all of them back to restartMineTab,
 * so a restarted scope reruns with the arguments from the original call.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.runtime.Composer

// Re-runs the tab composable with the captured arguments when its scope restarts.
class MineTabRestart(
    private val onFilter: (TaskFilterOrder) -> Unit,
    private val onSort: (TaskSortOrder) -> Unit,
    private val onAddTask: () -> Unit,
    private val onClearDone: () -> Unit,
    private val onExport: () -> Unit,
    private val onImport: () -> Unit,
    private val onSync: () -> Unit,
    private val onShare: () -> Unit,
    private val model: MineViewModel,
    private val changed: Int,
    private val defaults: Int,
) : kotlin.jvm.functions.Function2<Composer?, Int, Unit> {
    /**
     * The captured changed and defaults values go ahead of the composer and the fresh changedArg,
     * matching the parameter order restartMineTab receives.
     */
    override operator fun invoke(composer: Composer?, changedArg: Int) = restartMineTab(
        onFilter, onSort, onAddTask, onClearDone, onExport, onImport,
        onSync, onShare, model, changed, defaults, composer, changedArg
    )
}
