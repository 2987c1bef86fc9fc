/*
 * Shows a scrollable sub-page that lists the quadrant, focus and habit views not already in the
 * tab bar, each row opening its view through a callback. It reads the tab bar setting from
 * ServiceLocator as state that follows the lifecycle, so the rows change when that setting
 * changes. A running count of the rows shown decides whether each later row gets a divider above
 * it and which footer note appears.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.tabbarHas
import com.bradelor.ordo.ui.theme.OrdoTokens

@Composable
internal fun MineViewsPage(
    onOpenQuadrant: () -> Unit,
    onOpenFocus: () -> Unit,
    onOpenHabits: () -> Unit,
    onBack: () -> Unit,
) {
    val c = OrdoTokens.colors
    // Collected as state, so when the tab bar setting changes the page recomposes and the list of
    // rows is worked out again.
    val tabbar by ServiceLocator.settings.tabbar.collectAsStateWithLifecycle()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bgPage)
            .verticalScroll(rememberScrollState()),
    ) {
        MineSubHead(title = "查看", onBack = onBack)
        // The clip comes before the background so the card colour takes the rounded corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(c.bgCard),
        ) {
            // 已在底栏的视图就不再列出——底栏本来就能直接点进去。
            var shown = 0
            // Each view is checked by its id string. For example, with only "focus" in the tab
            // bar, the quadrant and habit rows show, and the habit row gets a divider because
            // shown is 1 by then.
            if (!tabbarHas(tabbar, "quadrant")) {
                MineSummaryRow("四象限", "重要 / 紧急矩阵", onOpenQuadrant)
                shown++
            }
            if (!tabbarHas(tabbar, "focus")) {
                // A divider only goes between rows, never above the first row shown, so the card
                // has no leading line.
                if (shown > 0) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = c.divider,
                    )
                }
                MineSummaryRow("专注", "番茄计时与白噪音", onOpenFocus)
                shown++
            }
            if (!tabbarHas(tabbar, "habit")) {
                if (shown > 0) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = c.divider,
                    )
                }
                MineSummaryRow("习惯", "打卡与连续天数", onOpenHabits)
                shown++
            }
            // When shown is 0, every tabbarHas check returned true, and this note is the card's
            // only content.
            Text(
                text = if (shown == 0)
                    "三个视图都在底栏里，直接从底栏进就行。"
                else
                    "已在底栏的视图不再列出。日历在「设置 · 交互与手势 → 功能栏」里换到底栏。",
                modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 12.dp),
                color = c.textTertiary,
                fontSize = 11.sp,
            )
        }
    }
}
