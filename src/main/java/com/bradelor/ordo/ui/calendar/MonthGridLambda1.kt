/*
 * Packs the arguments of one month-grid cell into an object that Compose can call as a (Composer,
 * Int) function. Calling it renders that cell through monthGridCell.
 */
package com.bradelor.ordo.ui.calendar

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Pure delegation.
class MonthGridLambda1(
    val modifier: Modifier,
    val firstValue: Long,
    val secondValue: Long,
    val thirdValue: Long,
    val firstFlag: Boolean,
    val fourthValue: Long,
    val items: List<*>,
    val fifthValue: Long,
    val secondFlag: Boolean,
    val callback: Function1<*, *>,
    val count: Int,
    val label: String,
    val changed: Int,
    val changed1: Int,
) : Function2<Any?, Any?, Unit> {
    /**
     * The stored fields are passed in constructor order, then p1 cast to Composer and p2 cast to
     * Int. Arguments of any other type throw ClassCastException.
     */
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ) = monthGridCell(
        modifier,
        firstValue,
        secondValue,
        thirdValue,
        firstFlag,
        fourthValue,
        items,
        fifthValue,
        secondFlag,
        callback,
        count,
        label,
        changed,
        changed1,
        p1 as Composer,
        p2 as Int,
    )
}
