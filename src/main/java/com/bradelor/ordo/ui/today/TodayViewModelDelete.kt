/*
 * Adapts TodayViewModel.delete to a (Long) -> Unit callback; wrappers of one model compare equal.
 */
package com.bradelor.ordo.ui.today

internal data class TodayViewModelDelete(
  private val model: TodayViewModel,
) : Function1<Long, Unit> {
  override fun invoke(p1: Long) {
    model.delete(p1)
  }
}
