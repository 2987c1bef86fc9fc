/*
 * Lists the three kinds a MineSheet can be tagged with.
 */
package com.bradelor.ordo.ui.mine

enum class MineSheetKind {
    ALL,
    DONE,
    OVERDUE,
}
