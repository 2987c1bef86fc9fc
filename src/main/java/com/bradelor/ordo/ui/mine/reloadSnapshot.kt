/*
 * Reloads the snapshot by calling the view model's loadSnapshot, visible only within this module.
 */
package com.bradelor.ordo.ui.mine

internal suspend fun reloadSnapshot(viewModel: MineViewModel) = viewModel.loadSnapshot()
