/*
 * Renders a SectionHeader titled 分类 as one item in a lazy list.
 */
package com.bradelor.ordo.ui.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.bradelor.ordo.ui.components.SectionHeader

@Composable
fun LazyItemScope.ListTabCategoryHeader() {
    SectionHeader("分类")
}
