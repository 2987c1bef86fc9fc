/*
 * Provides one shared label lambda that renders fixed text at 14 sp.
 */
package com.bradelor.ordo.ui.today

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Because its receiver is RowScope, callers must invoke it from a row-scoped slot.
 */
internal val todayTabAddLabel: @Composable RowScope.() -> Unit = { Text("添加", fontSize = 14.sp) }
