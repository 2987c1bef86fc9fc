/*
 * Bundles a sheet's kind, title, hint text and listed tasks.
 */
package com.bradelor.ordo.ui.mine

import com.bradelor.ordo.model.Task

data class MineSheet(
    val kind: MineSheetKind,
    val title: String,
    val hint: String,
    val tasks: List<Task>,
)
