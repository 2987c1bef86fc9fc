/*
 * Hands sheet building for the given kind to the view model's buildSheet and returns its nullable
 * sheet.
 */
package com.bradelor.ordo.ui.mine

suspend fun buildSheetFor(viewModel: MineViewModel, kind: MineSheetKind): MineSheet? =
    viewModel.buildSheet(kind)
