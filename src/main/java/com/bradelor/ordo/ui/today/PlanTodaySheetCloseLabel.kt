/*
 * Defines one reusable label lambda that draws fixed text at 14 sp.
 */
package com.bradelor.ordo.ui.today

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver means it can only be invoked inside row-scoped content.
 */
internal val planTodaySheetCloseLabel: @Composable RowScope.() -> Unit = { Text("关闭", fontSize = 14.sp) }
