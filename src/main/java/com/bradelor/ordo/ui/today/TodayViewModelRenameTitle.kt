/*
 * Adapts TodayViewModel.renameTitle to a (Long, String) callback; wrappers of one model compare
 * equal.
 */
package com.bradelor.ordo.ui.today

internal data class TodayViewModelRenameTitle(
  private val model: TodayViewModel,
) : Function2<Long, String, Unit> {
  override fun invoke(
    p1: Long,
    p2: String,
  ) {
    model.renameTitle(p1, p2)
  }
}
