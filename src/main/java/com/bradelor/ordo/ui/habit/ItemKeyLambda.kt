/*
 * Maps a lazy list index to the key of the habit at that index.
 */
package com.bradelor.ordo.ui.habit

import com.bradelor.ordo.model.Habit

private class ItemKeyLambda(private val key: (Habit) -> Any, private val items: List<Habit>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
