package com.bradelor.ordo.ui.calendar

/** Maps a month-page list index to the key of the item at that index. */
internal class MonthItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of producing a key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
