package com.bradelor.ordo.ui.quad

/** Maps a lazy-list index to the key of the item at that index. */
private class QuadrantCellKeyLookup(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
