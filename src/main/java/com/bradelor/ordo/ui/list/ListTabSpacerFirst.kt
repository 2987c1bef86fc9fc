/*
 * Adds a fixed 16 dp vertical gap as one lazy-list item, independent of any item data or state.
 */
package com.bradelor.ordo.ui.list

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.ListTabSpacerFirst() {
    Spacer(Modifier.height(16.dp))
}
