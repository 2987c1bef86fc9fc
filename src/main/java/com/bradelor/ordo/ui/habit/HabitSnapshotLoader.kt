/*
 * Wraps HabitViewModel.loadSnapshot with a fixed time as a suspend block for withContext; the
 * scope argument is ignored.
 */
package com.bradelor.ordo.ui.habit

import kotlinx.coroutines.CoroutineScope

internal class HabitSnapshotLoader(
    private val model: HabitViewModel,
    private val now: Long,
) : suspend (CoroutineScope) -> HabitViewModel.Snapshot {
    override suspend fun invoke(scope: CoroutineScope): HabitViewModel.Snapshot = model.loadSnapshot(now)
}
