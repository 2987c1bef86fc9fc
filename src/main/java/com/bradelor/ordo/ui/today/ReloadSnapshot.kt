package com.bradelor.ordo.ui.today

/** Loads the current state into a [TodayViewModel.Snapshot]. */
internal suspend fun reloadSnapshot(model: TodayViewModel): TodayViewModel.Snapshot = model.loadSnapshot()
