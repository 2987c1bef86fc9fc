package com.bradelor.ordo.ui.today

import androidx.compose.runtime.Composable

/** The countdown item of [TodayTab]'s list. */
@Composable
internal fun TodayAnniv(
  onOpenAnnivs: (Boolean) -> Unit,
) {
  // onOpenAnnivs gets false when opening the list and true when adding.
  AnnivTodayCard(
    onOpenAll = { onOpenAnnivs(false) },
    onNew = { onOpenAnnivs(true) },
  )
}
