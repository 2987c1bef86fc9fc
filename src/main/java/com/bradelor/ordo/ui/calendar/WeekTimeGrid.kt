/*
 * Renders one week's time grid as a fixed-height Box whose children are stacked in order: a Canvas
 * for the column tints and divider lines, then the hour labels, the timed chips and the
 * folded-slot markers, so later children paint over earlier ones. WeekGeo supplies every position
 * and size as a plain number in dp units. The Canvas scales these numbers by density to get
 * pixels, while the composables wrap them with .dp. One font size from chipFontSize is shared by
 * all the text.
 */
package com.bradelor.ordo.ui.calendar

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.core.WeekGeo
import com.bradelor.ordo.core.WeekLayout
import com.bradelor.ordo.core.ZONE_ALLDAY
import com.bradelor.ordo.core.ZONE_GRID
import com.bradelor.ordo.core.colLeft
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.ui.theme.OrdoTokens

// Draws the time grid for the week view: the background, the hour labels,
// the task chips and the folded-slot markers.
@Composable
private fun TimeGrid(
    geo: WeekGeo,
    layout: WeekLayout,
    taskMap: Map<Long, Task>,
    todayIndex: Int,
    targetDay: Int,
    targetZone: Int,
    dragTaskId: Long,
    categoryColors: Map<Long, String>,
) {
    val c = OrdoTokens.colors
    // Computed once so that the hour labels, the chips and the "+N" markers all scale together.
    val font = chipFontSize(geo)
    // The Box takes its height from geo.contentHeight, so the Canvas (fillMaxSize) and its
    // full-height tints and vertical lines span exactly that height.
    val totalH = geo.contentHeight.dp
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(totalH),
        contentAlignment = Alignment.TopStart,
    ) {
        // Column backgrounds + grid lines, drawn in one pass.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // DrawScope works in pixels, so the dp numbers from geo are scaled by density; for
            // example, a gridLeft of 40 at density 2.5 gives 100 px.
            val left = (geo.gridLeft.toFloat() * density)
            val right = (geo.gridRight.toFloat() * density)
            val colW = (geo.columnWidth.toFloat() * density)
            // Today tint.
            if (todayIndex >= 0) {
                // A negative todayIndex skips the tint, so no column is highlighted.
                val x = (colLeft(todayIndex, geo).toFloat() * density)
                drawRect(
                    color = c.brand.copy(alpha = 0.04f),
                    topLeft = Offset(x, 0f),
                    size = Size(colW, size.height),
                )
            }
            // Drop target tint (zones 1 and 2).
            if (targetDay >= 0 &&
                (targetZone == ZONE_GRID || targetZone == ZONE_ALLDAY)
            ) {
                // This is drawn after the today tint, so when both hit the same column their
                // alphas layer over each other.
                val x = (colLeft(targetDay, geo).toFloat() * density)
                drawRect(
                    color = c.brand.copy(alpha = 0.08f),
                    topLeft = Offset(x, 0f),
                    size = Size(colW, size.height),
                )
            }
            // Gridlines: horizontal per hour, vertical per column boundary.
            val lineW = 1.dp.toPx()
            // This draws 19 lines at h = 0..18, a fixed count that does not depend on
            // geo.startHour or geo.endHour; with an hourHeight of 48 the lines fall at 0, 48, 96 …
            // 864 dp.
            for (h in 0..18) {
                val y = ((h * geo.hourHeight).toFloat() * density)
                drawLine(
                    color = c.divider,
                    start = Offset(left, y),
                    end = Offset(right, y),
                    strokeWidth = lineW,
                )
            }
            // This draws eight lines at colLeft(0) through colLeft(7), from the top of the canvas
            // to its bottom.
            for (d in 0..7) {
                val x = (colLeft(d, geo).toFloat() * density)
                drawLine(
                    color = c.divider,
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = lineW,
                )
            }
        }
        // Hour labels in the gutter.
        repeat(geo.endHour - geo.startHour) { i ->
            val hour = geo.startHour + i
            // Label i sits i * hourHeight + 2 dp from the top, so it is nudged just below its
            // gridline. For example, with i = 3 and hourHeight = 48, it sits at 146 dp. The x
            // offset is fixed at 16 dp, and the text is centred within gutterWidth.
            Text(
                text = hourLabel(hour),
                fontSize = font.sp,
                color = c.textTertiary,
                modifier = Modifier
                    .offset(16.0.dp, y = (i * geo.hourHeight + 2).dp)
                    .width(geo.gutterWidth.dp),
                textAlign = TextAlign.Center,
            )
        }
        // Timed chips.
        layout.grid.forEach { chip ->
            GridChip(
                chip = chip,
                task = taskMap[chip.taskId],
                geo = geo,
                chipFontSp = font,
                active = dragTaskId == chip.taskId,
                categoryColors = categoryColors,
            )
        }
        // Folded-slot markers.
        layout.folded.forEach { f ->
            val slotTop = foldedTop(f, geo)
            // The marker shows the count of hidden items in its slot. It is inset 1 dp on each
            // side of the column (x + 1, width − 2), and its top comes from foldedTop.
            Text(
                text = "+${f.hidden}",
                fontSize = font.sp,
                color = c.textSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .offset(x = (colLeft(f.dayIndex, geo) + 1.0).dp, y = slotTop.dp)
                    .width((geo.columnWidth - 2).dp)
                    .height(geo.chipHeight.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(c.bgInput),
            )
        }
    }
}
