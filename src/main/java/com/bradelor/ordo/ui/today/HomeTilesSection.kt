/*
 * Builds the home screen's collapsible "小件" section from one HomeTiles value, laid out as a
 * progress tile and a next-task tile sharing a row, and a countdown tile on its own row below. The
 * caller owns the collapsed flag: the header toggle only calls onToggleCollapse, and the tiles
 * disappear once the caller passes collapsed back as true. Each tile is drawn on MiniTile. Each
 * tile takes nullable data and shows placeholder text when it is null. Taps leave the section only
 * through onOpenTask, which receives the task id, and onOpenAnnivs.
 */
package com.bradelor.ordo.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.core.HomeCountdownTile
import com.bradelor.ordo.core.HomeNextTile
import com.bradelor.ordo.core.HomeProgressTile
import com.bradelor.ordo.core.HomeTiles
import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.OrdoTokens

// 首页"小件"区：信息磁贴 + 可收起（这里放「今日进度 / 下一条 / 倒计时」三块）。
// - 纯只读：磁贴是状态/入口，不是操作面板。
// - 可收起：收起后磁贴整块消失，只剩一行「收起/展开」。
@Composable
fun HomeTilesSection(
    tiles: HomeTiles,
    collapsed: Boolean,
    onToggleCollapse: () -> Unit,
    onOpenTask: (Long) -> Unit,
    onOpenAnnivs: () -> Unit,
) {
    val colors = OrdoTokens.colors
    // The horizontal padding sits on the Column, so both the header and the tile rows share the
    // same 16dp inset.
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp)) {
        // 标题行：左"小件"，右侧收起/展开开关（收起后磁贴整块消失，只留这一行找回入口）。
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("小件", color = colors.textTertiary, fontSize = 12.sp)
            // The weighted spacer takes all the free width, which pushes the toggle to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // heightIn keeps the tap target at least Dimens.touchRow tall even though the text is
            // only 12sp. Padding is applied after clickable, so the 8dp sides are also tappable.
            Box(
                Modifier
                    .heightIn(min = Dimens.touchRow)
                    .clickable(onClick = onToggleCollapse)
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label names the action a tap will perform, so it reads "展开" while collapsed.
                Text(
                    if (collapsed) "展开" else "收起",
                    color = colors.textTertiary,
                    fontSize = 12.sp,
                )
            }
        }
        if (!collapsed) {
            // 第一行：进度 + 下一条（任务类，互相对齐）。
            Row(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both tiles use weight(1f), so they split the row width equally after the 8dp
                // gap.
                ProgressTile(tiles.progress, Modifier.weight(1f))
                NextTile(tiles.next, onOpenTask, Modifier.weight(1f))
            }
            // 第二行：倒计时（独占一行）。
            Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                CountdownTile(tiles.countdown, onOpenAnnivs, Modifier.weight(1f))
            }
        }
    }
}

// 圆角 bgCard 小卡（无描边），靠 onClick 区分是否可点。
@Composable
private fun MiniTile(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    val colors = OrdoTokens.colors
    // Modifier order matters here. clip comes before background and clickable so both the fill and
    // the ripple follow the 12dp corners. Padding comes last so the whole card stays tappable
    // while only the content is inset.
    Column(
        modifier
            .heightIn(min = 96.dp) // 同行磁贴对齐（正文缺失时也不塌缩）
            .clip(RoundedCornerShape(12.dp))
            .background(colors.bgCard)
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(12.dp),
    ) { content() }
}

@Composable
private fun TileLabel(text: String) {
    val colors = OrdoTokens.colors
    Text(text, color = colors.textTertiary, fontSize = 11.sp)
}

/**
 * Used only for the null-data placeholders. It wraps to at most two lines, then ellipsizes.
 */
@Composable
private fun TileText(text: String) {
    val colors = OrdoTokens.colors
    Text(text, color = colors.textTertiary, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp), maxLines = 2, overflow = TextOverflow.Ellipsis)
}

// 今日进度：完成/总数 + 完成率细条。tile==null → 今天没有待办。
@Composable
private fun ProgressTile(tile: HomeProgressTile?, modifier: Modifier = Modifier) {
    val colors = OrdoTokens.colors
    MiniTile(modifier) {
        TileLabel("今日进度")
        if (tile == null) { TileText("今天还没有任务") } else {
            // 进度正文用 textPrimary；"已完成 N" 这句小字用 success 染色。
            Row(verticalAlignment = androidx.compose.ui.Alignment.Bottom) {
                Text(tile.text, color = colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // An empty doneText drops the " · " suffix entirely, so no stray separator is
                // shown.
                if (tile.doneText.isNotEmpty()) {
                    Text(" · ${tile.doneText}", color = colors.success, fontSize = 11.sp, modifier = Modifier.padding(bottom = 3.dp))
                }
            }
            // 完成率细条（只是个轻量进度提示，不是操作元素）：bgInput 轨道上按 fraction 着色。
            Box(
                Modifier.fillMaxWidth().padding(top = 8.dp).height(3.dp)
                    .clip(RoundedCornerShape(999.dp)).background(colors.bgInput)
            ) {
                // The fill is tile.fraction of the track width, e.g. 0.25 colours a quarter of the
                // bar. Its own clip rounds the fill's end as well as the track's.
                Box(
                    Modifier
                        .fillMaxWidth(tile.fraction).height(3.dp)
                        .clip(RoundedCornerShape(999.dp))
                        // 全部完成 → success，未完成 → brand。
                        .background(if (tile.done >= tile.total) colors.success else colors.brand)
                )
            }
        }
    }
}

// 下一条未完成的任务，点它打开该任务。tile==null → 没待办了。
@Composable
private fun NextTile(tile: HomeNextTile?, onOpen: (Long) -> Unit, modifier: Modifier = Modifier) {
    val colors = OrdoTokens.colors
    // The tile is clickable only when there is data and taskId is positive. For example, taskId 0
    // yields a null onClick, so MiniTile adds no clickable at all.
    MiniTile(modifier, onClick = if (tile != null && tile.taskId > 0) ({ onOpen(tile.taskId) }) else null) {
        TileLabel("下一条")
        if (tile == null) { TileText("没有待办的下一条") } else {
            // 标题最多两行，超出省略；时间一行，逾期标红。
            Text(tile.title, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
            // Only overdue times switch to danger red. All other times stay tertiary.
            Text(tile.timeText, color = if (tile.overdue) colors.danger else colors.textTertiary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
        }
    }
}

// 倒计时/纪念日：剩余天。tile==null → 还没建倒计时。
@Composable
private fun CountdownTile(tile: HomeCountdownTile?, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = OrdoTokens.colors
    // onClick is passed unconditionally, so the tile is tappable even when it shows the "还没有倒计时"
    // placeholder.
    MiniTile(modifier, onClick = onClick) {
        TileLabel("倒计时")
        if (tile == null) { TileText("还没有倒计时") } else {
            Text(tile.title, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
            // daysLeft == 0 is highlighted with the brand colour. Any other value, e.g. 3, uses
            // textSecondary.
            Text(tile.remainText, color = if (tile.daysLeft == 0) colors.brand else colors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 2.dp))
        }
    }
}
