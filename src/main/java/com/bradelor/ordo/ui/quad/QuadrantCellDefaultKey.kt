/*
 * A key function that returns null for every item.
 */
package com.bradelor.ordo.ui.quad

private object QuadrantCellDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
