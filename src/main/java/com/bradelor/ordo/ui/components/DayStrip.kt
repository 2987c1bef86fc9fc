/*
 * Draws a row of equal-width day cells from a list of timestamps, highlights the one equal to
 * selected and puts a dot under days found in marked. Tapping a cell passes its timestamp to
 * onSelect. The strip keeps no selection of its own, so the caller must feed the new value back as
 * selected for the highlight to move. Day numbers and spoken labels come from slicing the string
 * returned by Dates.formatDate, so both helpers depend on it having hyphen-separated month and day
 * fields with the day last.
 */
package com.bradelor.ordo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.OrdoTokens

/** 横向日期导航条，高度取自 [Dimens.dayStripHeight] */
@Composable
fun DayStrip(
    days: List<Long>,                // 日期时间戳列表
    selected: Long,                  // 当前选中日（时间戳）
    marked: Set<Long>,               // 有任务的日期集合（显示小圆点）
    onSelect: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The brand colour serves both as the selected cell's fill and as the dot on unselected marked
    // days, which is why selected content switches to white.
    val c = OrdoTokens.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(Dimens.dayStripHeight)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Every cell takes weight(1f) and the Row does not scroll, so a longer list narrows each
        // cell instead of overflowing.
        for (d in days) {
            // The match is exact Long equality, so selected must be the very value used in days; a
            // timestamp from the same day but a different instant highlights nothing.
            val isSelected = d == selected
            val hasTask = d in marked
            Column(
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isSelected) c.brand else Color.Transparent)
                    .clickable { onSelect(d) }
                    // 语义挂在整个日单元上：朗读日期标签并标记选中状态
                    .semantics(mergeDescendants = false) {
                        // The suffix is added only for marked days, so other days announce just
                        // the date label.
                        contentDescription = dayLabel(d) + if (hasTask) "，有任务" else ""
                        this.selected = isSelected
                    },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = Dates.weekdayShort(d),
                    color = if (isSelected) Color.White else c.textTertiary,
                    fontSize = 11.sp,
                )
                Text(
                    text = dayOfMonth(d).toString(),
                    color = if (isSelected) Color.White else c.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 4.dp),
                )
                // 小圆点：有任务且未选中=品牌色；选中=白；无任务=透明占位
                Box(
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .size(4.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                // hasTask is tested before isSelected, so a selected day with no
                                // tasks shows no white dot.
                                !hasTask -> Color.Transparent
                                isSelected -> Color.White
                                else -> c.brand
                            },
                        ),
                )
            }
        }
    }
}

// 取格式化日期的末两位作为日；解析失败时为 0
private fun dayOfMonth(ts: Long): Int = Dates.formatDate(ts).takeLast(2).toIntOrNull() ?: 0

// 无障碍标签：“M月D日 ”加中文星期
private fun dayLabel(ts: Long): String {
    // A string ending in -03-07 has month 03 and day 07, which trimStart turns into 3 and 7 before
    // the weekday is appended.
    val iso = Dates.formatDate(ts)
    return iso.substringAfter('-').take(2).trimStart('0') + "月" +
        iso.substringAfterLast('-').trimStart('0') + "日 " + Dates.weekdayCn(ts)
}
