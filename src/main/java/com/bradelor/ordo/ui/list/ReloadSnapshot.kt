/*
 * Reloads the list view model's snapshot by delegating to its loadSnapshot.
 */
package com.bradelor.ordo.ui.list

internal suspend fun reloadSnapshot(model: ListViewModel): ListViewModel.Snapshot = model.loadSnapshot()
