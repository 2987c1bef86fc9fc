/*
 * Holds every argument of one mine-tab content call and, when Compose invokes it with a composer
 * and change bits, hands them all back to restartMineTabContent. This lets a restarted scope run
 * again without the caller supplying the arguments a second time.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.runtime.Composer
import com.bradelor.ordo.core.HeatStats
import com.bradelor.ordo.core.MineLayout
import com.bradelor.ordo.core.UiPrefs

// Re-runs the content composable with the captured arguments when its scope restarts.
class MineTabContentRestart(
    private val state: MineUiState,
    private val stats: HeatStats,
    private val prefs: UiPrefs,
    private val layout: MineLayout,
    private val flag: Boolean,
    private val onLayoutChange: (MineLayout) -> Unit,
    private val onRefresh: () -> Unit,
    private val onTabSelect: (MineTab) -> Unit,
    private val onSheetOpen: (HeatDay?) -> Unit,
    private val onSettings: (Boolean) -> Unit,
    private val changed: Int,
) : kotlin.jvm.functions.Function2<Composer?, Int, Unit> {
    /**
     * Forwards the eleven stored fields in constructor order, then the composer and changedArg
     * supplied at restart time, so changed and changedArg reach the callee side by side.
     */
    override operator fun invoke(composer: Composer?, changedArg: Int) = restartMineTabContent(
        state, stats, prefs, layout, flag, onLayoutChange, onRefresh,
        onTabSelect, onSheetOpen, onSettings, changed, composer, changedArg
    )
}
