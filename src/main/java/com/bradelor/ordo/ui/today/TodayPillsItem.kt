/*
 * Wraps the pills row as a list item object that is called with a LazyItemScope.
 */
package com.bradelor.ordo.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TodayPillsItem(
  private val onOpenFocus: (Long) -> Unit,
  private val onOpenQuadrant: () -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    // The focus pill always passes 0L to onOpenFocus.
    TodayPills(onFocus = { onOpenFocus(0L) }, onQuadrant = onOpenQuadrant)
  }
}
