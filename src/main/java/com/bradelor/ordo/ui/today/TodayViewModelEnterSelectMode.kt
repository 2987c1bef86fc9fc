/*
 * Adapts TodayViewModel.enterSelectMode to a no-argument callback; wrappers of one model compare
 * equal.
 */
package com.bradelor.ordo.ui.today

internal data class TodayViewModelEnterSelectMode(private val model: TodayViewModel) :
  Function0<Unit> {
  override fun invoke() { model.enterSelectMode() }
}
