/*
 * Adapts TodayViewModel.toggle to a (Long) -> Unit callback; wrappers of one model compare equal.
 */
package com.bradelor.ordo.ui.today

internal data class TodayViewModelToggle(
  private val model: TodayViewModel,
) : Function1<Long, Unit> {
  override fun invoke(p1: Long) {
    model.toggle(p1)
  }
}
