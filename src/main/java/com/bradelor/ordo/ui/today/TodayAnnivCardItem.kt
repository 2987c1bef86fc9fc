package com.bradelor.ordo.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TodayAnnivCardItem(
  private val onOpenAnnivs: (Boolean) -> Unit,
) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
    // onOpenAnnivs gets false when opening the list and true when adding.
    AnnivTodayCard(
      onOpen = { onOpenAnnivs(false) },
      onAdd = { onOpenAnnivs(true) },
    )
  }
}
