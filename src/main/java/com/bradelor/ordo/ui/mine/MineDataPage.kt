/*
 * Renders the Data page of the Mine section as a scrolling column with a header, a card of two
 * entry rows and a caption. The cloud sync row sets a local flag that shows CloudSyncSheet, and
 * dismissing the sheet or finishing an import clears that flag. An import also calls the caller's
 * onImported. The other row only hands off to onOpenDataSettings. MineSummaryRow is a separate
 * clickable row with a title and a trailing summary.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.ui.theme.OrdoTokens

// 数据：云同步入口打开 CloudSyncSheet；导入/导出与体检在设置里，这里只给一行入口。
@Composable
fun MineDataPage(onImported: () -> Unit, onOpenDataSettings: () -> Unit, onBack: () -> Unit) {
    // The sync flag is remembered, so it survives recomposition, but it starts false again
    // whenever the page re-enters composition.
    val c = OrdoTokens.colors; var sync by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(c.bgPage).verticalScroll(rememberScrollState())) {
        MineSubHead("数据", onBack = onBack)
        Column(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp)
                .clip(RoundedCornerShape(12.dp)).background(c.bgCard)
        ) {
            Text(
                "同步与备份",
                modifier = Modifier.padding(start = 16.dp, top = 12.dp),
                color = c.textTertiary, fontSize = 12.sp,
            )
            // Setting the flag here makes the check at the end of the page show the sheet on the
            // next recomposition.
            MineEntryRow("云同步", "WebDAV", onClick = { sync = true })
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = c.divider)
            MineEntryRow("导入导出与体检", "在「设置 · 数据与备份」里", onClick = onOpenDataSettings)
        }
        Text(
            "导出是明文，发给别人之前先想一下；导入只合并，不会覆盖现有任务。",
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 24.dp),
            color = c.textTertiary, fontSize = 11.sp,
        )
    }
    // The flag is cleared before onImported runs, so the sheet closes even if the caller navigates
    // away.
    if (sync) CloudSyncSheet(onDismiss = { sync = false }, onImported = { sync = false; onImported() })
}

// 标题 + 右侧摘要的可点击行。
@Composable
fun MineSummaryRow(title: String, summary: String, onClick: () -> Unit) {
    val c = OrdoTokens.colors
    // Because clickable comes before padding, the tap target spans the full row width, padding
    // included, and the row is at least 52dp tall.
    Row(
        Modifier.fillMaxWidth().clickable { onClick() }.heightIn(min = 52.dp).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight fills the remaining width, which pushes the summary tail to the right edge.
        Text(title, modifier = Modifier.weight(1f), color = c.textPrimary, fontSize = 15.sp)
        MineRowTail(summary)
    }
}
