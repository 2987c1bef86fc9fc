/*
 * Holds every input the Today tab's lazy list needs and acts as a one-argument function of
 * LazyListScope, forwarding all of them to todayTabLazyContent. state and timeblockMinutes stay as
 * State holders, so todayTabLazyContent reads their current values. The other fields, including
 * dayTasks and dayMillis, are fixed when the object is built, so a change to them needs a new
 * instance.
 */
package com.bradelor.ordo.ui.today

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.bradelor.ordo.core.UiPrefs
import com.bradelor.ordo.model.Task

/** Content lambda of the lazy list in TodayTab. */
class TodayTabLazyListLambda(
  private val prefs: UiPrefs,
  private val flag: Boolean,
  private val onOpenTask: (Long) -> Unit,
  private val onOpenAnnivs: (Boolean) -> Unit,
  private val state: State<TodayUiState>,
  private val onOpenHabits: () -> Unit,
  private val onToast: (String) -> Unit,
  private val onOpenFocus: (Long) -> Unit,
  private val onOpenQuadrant: () -> Unit,
  private val dayTasks: List<Task>,
  private val model: TodayViewModel,
  private val timeblockMinutes: State<Int>,
  private val onOpenMore: () -> Unit,
  private val onOpenTaskMenu: (Long) -> Unit,
  private val dayMillis: Long,
) : Function1<LazyListScope, Unit> {

  /**
   * Adds no items itself and only delegates.
   */
  override fun invoke(lazyList: LazyListScope) {
    // lazyList is the scope that receives the items; every other argument is a stored field passed
    // unchanged.
    todayTabLazyContent(
      prefs = prefs,
      flag = flag,
      onOpenTask = onOpenTask,
      onOpenAnnivs = onOpenAnnivs,
      state = state,
      onOpenHabits = onOpenHabits,
      onToast = onToast,
      onOpenFocus = onOpenFocus,
      onOpenQuadrant = onOpenQuadrant,
      dayTasks = dayTasks,
      model = model,
      timeblockMinutes = timeblockMinutes,
      onOpenMore = onOpenMore,
      onOpenTaskMenu = onOpenTaskMenu,
      dayMillis = dayMillis,
      lazyList = lazyList,
    )
  }
}
