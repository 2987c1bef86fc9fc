/*
 * Adapts TodayViewModel.timeblockDrop to a callback taking a Long and a TimeblockPlan;
 * TodayTimeline keeps one instance through remember.
 */
package com.bradelor.ordo.ui.today

internal data class TodayViewModelTimeblockDrop(
  private val model: TodayViewModel,
) : Function2<Long, com.bradelor.ordo.core.TimeblockPlan, Unit> {
  override fun invoke(
    p1: Long,
    p2: com.bradelor.ordo.core.TimeblockPlan,
  ) {
    model.timeblockDrop(p1, p2)
  }
}
