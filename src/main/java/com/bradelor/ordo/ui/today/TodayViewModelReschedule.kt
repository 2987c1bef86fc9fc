/*
 * Adapts TodayViewModel.reschedule to a callback taking a Long and a TaskMenuChoice; as a data
 * class, wrappers of one model compare equal.
 */
package com.bradelor.ordo.ui.today

internal data class TodayViewModelReschedule(
  private val model: TodayViewModel,
) : Function2<Long, com.bradelor.ordo.ui.common.TaskMenuChoice, Unit> {
  override fun invoke(
    p1: Long,
    p2: com.bradelor.ordo.ui.common.TaskMenuChoice,
  ) {
    model.reschedule(p1, p2)
  }
}
