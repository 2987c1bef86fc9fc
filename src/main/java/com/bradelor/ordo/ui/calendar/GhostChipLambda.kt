/*
 * Wraps GhostChip as a Function2 value: invoke passes the captured position, title, label,
 * geometry and count on, together with the composer and int.
 */
package com.bradelor.ordo.ui.calendar

import androidx.compose.runtime.Composer
import com.bradelor.ordo.core.WeekGeo

class GhostChipLambda(
    private val ghostX: Double,
    private val ghostY: Double,
    private val title: String,
    private val label: String,
    private val geo: WeekGeo,
    private val count: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) = GhostChip(ghostX, ghostY, title, label, geo, count, p1, p2)
}
