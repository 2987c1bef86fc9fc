package com.bradelor.ordo.ui.mine

internal class MineTabToggleSheetTask(private val model: MineViewModel) :
    kotlin.jvm.functions.Function1<Long, Unit> {
    override operator fun invoke(id: Long) {
        // The id is not checked here and reaches the view model as given.
        model.toggleSheetTask(id)
    }
}
