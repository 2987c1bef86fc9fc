/*
 * Stores the tabs, the selected tab id and the selection callback, then draws OrdoBottomBar with
 * them when invoked as a composable.
 */
package com.bradelor.ordo.ui

import androidx.compose.runtime.Composable
import com.bradelor.ordo.core.TabItem

internal class MainScreenBottomBarContent(
    private val items: List<TabItem>,
    private val currentId: String,
    private val onTabSelected: (String) -> Unit
) {
    @Composable
    operator fun invoke() {
        OrdoBottomBar(items, currentId, onTabSelected)
    }
}
