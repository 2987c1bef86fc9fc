/*
 * Maps a lazy list index to the content type of the habit at that index.
 */
package com.bradelor.ordo.ui.habit

import com.bradelor.ordo.model.Habit

private class ItemContentTypeLambda(private val contentType: (Habit) -> Any?, private val items: List<Habit>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
