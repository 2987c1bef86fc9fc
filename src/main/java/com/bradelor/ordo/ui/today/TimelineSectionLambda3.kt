/*
 * Stores eight values and hands them on to timelineSectionLambda3 as a callback that takes a
 * Composer and an Int.
 */
package com.bradelor.ordo.ui.today

import androidx.compose.runtime.Composer
import com.bradelor.ordo.model.Task

/**
 * Every field is fixed at construction, so each invoke reuses the same values.
 */
internal class TimelineSectionLambda3(
    private val `$startHour`: Int,
    private val `$tasks`: List<Task>,
    private val `$active`: Boolean,
    private val `$day`: Long,
    private val `$selected`: Set<Long>,
    private val `$taskMap`: Map<Long, Task>,
    private val `$onOpen`: Function1<Long, Unit>,
    private val `$minutes`: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Passes the stored values in declared order, then the Composer and Int it receives, to
     * timelineSectionLambda3, and returns nothing.
     */
    override operator fun invoke(p0: Composer, p1: Int) {
        timelineSectionLambda3(
            this.`$startHour`,
            this.`$tasks`,
            this.`$active`,
            this.`$day`,
            this.`$selected`,
            this.`$taskMap`,
            this.`$onOpen`,
            this.`$minutes`,
            p0,
            p1,
        )
    }
}
