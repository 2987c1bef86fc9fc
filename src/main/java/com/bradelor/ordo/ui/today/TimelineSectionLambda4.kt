/*
 * Stores eight values and hands them on to timelineSectionLambda4 as a callback that takes a
 * Composer and an Int.
 */
package com.bradelor.ordo.ui.today

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Every field, including the Modifier, is fixed at construction, so each invoke reuses the same
 * values.
 */
internal class TimelineSectionLambda4(
    private val `$title`: String,
    private val `$subtitle`: String,
    private val `$isDone`: Boolean,
    private val `$isRepeating`: Boolean,
    private val `$isSelected`: Boolean,
    private val `$modifier`: Modifier,
    private val `$color`: Int,
    private val `$$dirty`: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Passes the stored values in declared order, then the Composer and Int it receives, to
     * timelineSectionLambda4, and returns nothing.
     */
    override operator fun invoke(p0: Composer, p1: Int) {
        timelineSectionLambda4(
            this.`$title`,
            this.`$subtitle`,
            this.`$isDone`,
            this.`$isRepeating`,
            this.`$isSelected`,
            this.`$modifier`,
            this.`$color`,
            this.`$$dirty`,
            p0,
            p1,
        )
    }
}
