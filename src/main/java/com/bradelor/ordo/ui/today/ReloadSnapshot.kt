package com.bradelor.ordo.ui.today

/** Loads the current state into a [TodayViewModel.Snapshot]. */
suspend fun reloadSnapshot(model: TodayViewModel): TodayViewModel.Snapshot = model.loadSnapshot()
