/*
 * Shows a "today" card that reads the anniversary list from AnnivViewModel's state flow and
 * renders at most CARD_MAX_ROWS countdown rows. The card asks the view model to load once when it
 * enters composition, then redraws whenever the collected state emits. The expanded flag lives
 * only in this composable and is saved across recreation. An empty list shows a prompt that calls
 * onNew, while a list longer than the row cap adds a count link that calls onOpenAll. Items due
 * today (daysLeft == 0) are drawn in the brand colour.
 */
package com.bradelor.ordo.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bradelor.ordo.ui.anniv.AnnivViewModel
import com.bradelor.ordo.ui.theme.OrdoTokens

/**
 * “今天”页的纪念日卡片。展示前 2 个纪念日；标题处可收起/展开；点「全部 ›」调用 onOpenAll。
 */
@Composable
fun AnnivTodayCard(
    onOpenAll: () -> Unit,
    onNew: () -> Unit,
    viewModel: AnnivViewModel = viewModel(),
) {
    // Collection is lifecycle-aware, so state only updates while the host is at least STARTED, and
    // each emission recomposes the whole card.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val colors = OrdoTokens.colors
    // The card starts expanded, and rememberSaveable keeps the user's toggle across configuration
    // changes and process recreation.
    var expanded by rememberSaveable { mutableStateOf(true) }

    // The Unit key runs load only when the card enters composition, not on every recomposition;
    // leaving and re-entering composition triggers it again.
    LaunchedEffect(Unit) { viewModel.load() }

    val items = state.items
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 0.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.bgCard)
            .padding(16.dp),
    ) {
        // 标题行：标题 + 收起/展开 + 全部
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "倒计时",
                color = colors.textPrimary,
                fontSize = 15.sp,
            )
            // The weighted spacer takes all free width, pushing the toggle and the "all" link to
            // the row's end.
            Spacer(Modifier.weight(1f))
            // The toggle is hidden for an empty list because there are no rows to collapse.
            if (items.isNotEmpty()) {
                Text(
                    if (expanded) "收起" else "展开",
                    modifier = Modifier.clickable { expanded = !expanded },
                    color = colors.textTertiary,
                    fontSize = 12.sp,
                )
            }
            Text(
                "全部 ›",
                modifier = Modifier
                    .padding(start = 12.dp)
                    .clickable { onOpenAll() },
                color = colors.brand,
                fontSize = 12.sp,
            )
        }

        // Emptiness is checked before expanded, so a collapsed card whose list becomes empty still
        // shows the new-item prompt.
        if (items.isEmpty()) {
            Text(
                "还没有倒计时，点此新建 ›",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .clickable { onNew() },
                color = colors.textTertiary,
                fontSize = 13.sp,
            )
        } else if (expanded) {
            // take returns fewer rows when the list is shorter than the cap, so one item renders
            // one row.
            items.take(CARD_MAX_ROWS).forEach { item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(36.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The dot uses the same daysLeft == 0 test as the remaining-days text, so both
                    // highlight together.
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(if (item.daysLeft == 0) colors.brand else colors.divider),
                    )
                    // weight(1f) gives the title only the width left after the dot and the
                    // remaining-days text. A long title is cut to one ellipsized line, while the
                    // day count stays fully visible.
                    Text(
                        item.title,
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 8.dp),
                        color = colors.textPrimary,
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text(
                        item.remainText,
                        color = if (item.daysLeft == 0) colors.brand else colors.textTertiary,
                        fontSize = 12.sp,
                        fontWeight = if (item.daysLeft == 0) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
            // With 5 items, two rows are shown followed by "还有 3 个 ›". With exactly 2 items, no
            // link appears. The link is only visible while the card is expanded.
            if (items.size > CARD_MAX_ROWS) {
                Text(
                    "还有 ${items.size - CARD_MAX_ROWS} 个 ›",
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .clickable { onOpenAll() },
                    color = colors.textTertiary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Both the row cap and the overflow count read this constant, so changing it keeps the two
 * consistent.
 */
private const val CARD_MAX_ROWS = 2
