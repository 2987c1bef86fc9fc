package com.bradelor.ordo.ui.calendar

/** Month-page item lambda that always yields null. */
internal object MonthItemsDefaultKey : (Any?) -> Void? {
    /**
     * Void? admits only null, so every item gets the same result.
     */
    override fun invoke(p1: Any?): Void? = null
}
