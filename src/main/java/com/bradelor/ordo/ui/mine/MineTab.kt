/*
 * Renders the Mine tab: a home screen of task counts, a heatmap, entry groups built from a stored
 * layout, and a settings card, plus edit, views, content and data sub-pages chosen by one string
 * page state. MineTab owns navigation and the layout: it loads the saved layout once on entry,
 * saves every change through applyLayout, and rereads storage on each back(). Task lists open in a
 * bottom sheet whenever the view model holds a sheet, and toasts and undo snackbars are also taken
 * from the model state. MineHome, MineGroupCard and StatCell hold no state of their own and report
 * taps upward through callbacks.
 */
package com.bradelor.ordo.ui.mine

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.HeatStats
import com.bradelor.ordo.core.MineLayout
import com.bradelor.ordo.core.MinePrefs
import com.bradelor.ordo.core.SettingsGroup
import com.bradelor.ordo.core.UiPrefs
import com.bradelor.ordo.core.defaultMineLayout
import com.bradelor.ordo.core.mineGroupLabel
import com.bradelor.ordo.core.mineItemsOf
import com.bradelor.ordo.core.moveMineItem
import com.bradelor.ordo.core.settingsGroupSummary
import com.bradelor.ordo.core.toggleMineHidden
import com.bradelor.ordo.data.agent.AgentController
import com.bradelor.ordo.ui.common.UndoSnackbarEffect
import com.bradelor.ordo.ui.common.rememberUndoToast
import com.bradelor.ordo.ui.components.taskKey
import com.bradelor.ordo.ui.theme.OrdoTokens

/**
 * Keys for the page state in MineTab. PAGE_HOME is the start page and is also what the else branch
 * shows, so any key that branch does not match falls back to the home screen.
 */
private const val PAGE_CONTENT = "content"
private const val PAGE_DATA = "data"
private const val PAGE_EDIT = "edit"
private const val PAGE_HOME = "home"
private const val PAGE_VIEWS = "views"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MineTab(
    onOpenTask: (Long) -> Unit = {},
    onOpenSettingsGroup: (SettingsGroup) -> Unit = {},
    onStats: () -> Unit = {},
    onFocus: () -> Unit = {},
    onHabits: () -> Unit = {},
    onReview: () -> Unit = {},
    onContentAction: () -> Unit = {},
    onQuadrant: () -> Unit = {},
    model: MineViewModel = viewModel(),
) {
    val state by model.state.collectAsStateWithLifecycle()
    val prefs by ServiceLocator.settings.state.collectAsStateWithLifecycle()
    var agentEnabled by remember { mutableStateOf(false) }
    // AgentController.isRunning is read as a plain value, so it is refreshed only when state or
    // prefs change and can lag between those changes.
    LaunchedEffect(state, prefs) { agentEnabled = AgentController.isRunning }
    val context = LocalContext.current
    var page by remember { mutableStateOf(PAGE_HOME) }
    // The default layout covers only the first frames; the launch effect below replaces it with
    // the saved layout.
    var layout by remember { mutableStateOf(defaultMineLayout()) }
    // Snapshot taken when edit mode opens, so cancel can restore the layout as it was before
    // editing.
    var layoutBeforeEdit by remember { mutableStateOf(layout) }
    val snackbar = remember { SnackbarHostState() }
    val toast = rememberUndoToast(snackbar)
    // Runs once when MineTab enters composition: it reloads model data and loads the persisted
    // layout.
    LaunchedEffect(Unit) { model.reload(); layout = MinePrefs.readLayout(context) }
    // Keyed on the message, so each new message shows once as an Android toast, followed by a call
    // to consumeToast.
    LaunchedEffect(state.toast) { state.toast?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); model.consumeToast() } }
    UndoSnackbarEffect(state.undo, model, toast)
    // Every layout change goes through here, so the in-memory layout and MinePrefs stay in step.
    fun applyLayout(next: MineLayout) { layout = next; MinePrefs.saveLayout(context, next) }
    // Rereads the stored layout rather than keeping the in-memory one, so the home page shows what
    // MinePrefs holds.
    fun back() { layout = MinePrefs.readLayout(context); page = PAGE_HOME }
    // Intercepts system back only on sub-pages; on the home page the press passes to outer
    // handlers.
    BackHandler(enabled = page != PAGE_HOME) { back() }

    when (page) {
        // The edit callbacks, in order, are move a row, toggle hidden, reset to default, done and
        // cancel. Cancel saves the pre-edit snapshot back to storage before leaving. Done only
        // leaves, because each change was already saved as it was made.
        PAGE_EDIT -> MineEditPage(layout, { id, dir -> applyLayout(moveMineItem(layout, id, dir)) }, { id -> applyLayout(toggleMineHidden(layout, id)) }, { applyLayout(defaultMineLayout()) }, ::back, { applyLayout(layoutBeforeEdit); back() })
        PAGE_VIEWS -> MineViewsPage(onQuadrant, onFocus, onHabits, ::back)
        PAGE_CONTENT -> MineContentPage(state.categories, model::createCategory, model::renameCategory, model::deleteCategory, onContentAction, ::back)
        // The settings link on the data page always opens the DATA group.
        PAGE_DATA -> MineDataPage(model::reload, { onOpenSettingsGroup(SettingsGroup.DATA) }, ::back)
        else -> {
            // Row ids map to destinations. Anniversary, categories and subscriptions all open the
            // content page, while review and stats leave through callbacks. Any other id falls
            // back to the DATA settings group.
            MineHome(
                state, state.heat, prefs, layout, agentEnabled,
                rowSummary = { id -> rowSummary(id, state.categories.size) },
                onEdit = { layoutBeforeEdit = layout; page = PAGE_EDIT }, onRow = { id -> when (id) { "anniversary" -> page = PAGE_CONTENT; "review" -> onReview(); "sync" -> page = PAGE_DATA; "stats" -> onStats(); "views" -> page = PAGE_VIEWS; "categories" -> page = PAGE_CONTENT; "subscriptions" -> page = PAGE_CONTENT; else -> onOpenSettingsGroup(SettingsGroup.DATA) } },
                onSheet = model::openSheet, onSettingsGroup = onOpenSettingsGroup,
            )
        }
    }

    // The sheet is shown whenever the model holds one, and dismissing it calls closeSheet on the
    // model.
    state.sheet?.let { sheet ->
        val c = OrdoTokens.colors
        ModalBottomSheet(onDismissRequest = model::closeSheet, containerColor = c.bgCard) {
            Box(Modifier.fillMaxWidth()) {
                LazyColumn(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 24.dp)) {
                    item(key = "sheet_head") { MineSheetHeader(c, model, sheet) }
                    // The placeholder is added only when the list has no tasks; the header item is
                    // present either way.
                    if (sheet.tasks.isEmpty()) item(key = "sheet_empty") { MineSheetEmpty(c) }
                    // Keys come from taskKey with 0 as its second argument, so rows keep their
                    // identity as the list changes. Duplicate keys would make LazyColumn throw.
                    items(sheet.tasks.size, key = { i -> taskKey(sheet.tasks[i], 0) }) { idx ->
                        MineSheetTask(sheet.tasks, state, model, onOpenTask, idx)
                    }
                }
                // This is the only SnackbarHost in this file, and it sits inside the sheet's Box,
                // so undo snackbars are drawn over the sheet's list.
                SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
            }
        }
    }
}

@Composable
private fun MineHome(
    state: MineUiState,
    stats: HeatStats,
    prefs: UiPrefs,
    layout: MineLayout,
    agentEnabled: Boolean,
    rowSummary: (String) -> String,
    onEdit: () -> Unit,
    onRow: (String) -> Unit,
    onSheet: (MineSheetKind) -> Unit,
    onSettingsGroup: (SettingsGroup) -> Unit,
) {
    val c = OrdoTokens.colors
    // The padding comes after verticalScroll, so the 16dp side margins scroll with the content.
    Column(
        Modifier
            .fillMaxSize()
            .background(c.bgPage)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
    ) {
        // 页头：我的 + 编辑
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("我的", color = c.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text(
                "编辑",
                color = c.brand,
                fontSize = 14.sp,
                modifier = Modifier
                    .clickable(onClick = onEdit)
                    .padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
            )
        }

        // 统计条：全部 / 已完成 / 逾期
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(c.bgCard)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each count opens the sheet with its matching kind, and the three cells split the row
            // evenly through StatCell's weight.
            StatCell(state.summary.total, "全部") { onSheet(MineSheetKind.ALL) }
            StatCell(state.summary.done, "已完成") { onSheet(MineSheetKind.DONE) }
            StatCell(state.summary.overdue, "逾期") { onSheet(MineSheetKind.OVERDUE) }
        }
        // The model's error text appears under the counts only while one is set.
        state.error?.let { Text(it, color = c.danger, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }

        MineHeat(stats)

        // 三组入口：内容 / 视图 / 数据
        MineGroupCard(layout, "content", rowSummary, onRow)
        // The cards always appear in the order content, view, data. The layout decides which rows
        // each card holds, and a card with no rows is skipped inside MineGroupCard.
        MineGroupCard(layout, "view", rowSummary, onRow)
        MineGroupCard(layout, "data", rowSummary, onRow)

        // 设置卡
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(c.bgCard)
        ) {
            Text("设置", color = c.textTertiary, fontSize = 12.sp, modifier = Modifier.padding(start = 16.dp, top = 12.dp))
            // Adds one row per SettingsGroup entry in declaration order, with a divider before
            // every row except the first.
            SettingsGroup.entries.forEachIndexed { idx, g ->
                if (idx > 0) HorizontalDivider(color = c.divider, modifier = Modifier.padding(horizontal = 16.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onSettingsGroup(g) }
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(g.label, color = c.textPrimary, fontSize = 15.sp)
                    Spacer(Modifier.weight(1f))
                    // The version literal here matches the one in the footer below, so both need
                    // changing together.
                    Text(settingsGroupSummary(g, prefs, state.notifyEnabled, "0.31.1", agentEnabled), color = c.textTertiary, fontSize = 13.sp)
                    Text("›", color = c.textTertiary, fontSize = 16.sp, modifier = Modifier.padding(start = 8.dp))
                }
            }
        }

        // This footer text carries the same version as the settings summary above.
        Text(
            "序 · 本地优先 · v0.31.1",
            color = c.textTertiary,
            fontSize = 12.sp,
            modifier = Modifier
                .padding(top = 24.dp)
                .padding(bottom = 24.dp),
        )
    }
}

@Composable
private fun RowScope.StatCell(value: Long, label: String, onClick: () -> Unit) {
    val c = OrdoTokens.colors
    // weight(1f) needs RowScope, which is why StatCell extends RowScope. clip comes before
    // clickable so the press ripple follows the rounded corners.
    Column(
        Modifier
            .weight(1f)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The Long is printed as plain digits with no grouping, so 1200 shows as 1200.
        Text("$value", color = c.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(label, color = c.textTertiary, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/** 单组卡（内容 / 视图 / 数据）。 */
@Composable
private fun MineGroupCard(layout: MineLayout, group: String, rowSummary: (String) -> String, onRow: (String) -> Unit) {
    val rows = mineItemsOf(layout, group)
    // When mineItemsOf gives no rows for the group, this returns before drawing, so no empty card
    // or label is left behind.
    if (rows.isEmpty()) return
    val c = OrdoTokens.colors
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(c.bgCard)
    ) {
        Text(mineGroupLabel(group), color = c.textTertiary, fontSize = 12.sp, modifier = Modifier.padding(start = 16.dp, top = 12.dp))
        rows.forEachIndexed { idx, r ->
            if (idx > 0) HorizontalDivider(color = c.divider, modifier = Modifier.padding(horizontal = 16.dp))
            // rowSummary here is the lambda from MineTab, which passes in the category count, so
            // with three categories the categories row reads "3 个".
            MineSummaryRow(title = r.label, summary = rowSummary(r.id), onClick = { onRow(r.id) })
        }
    }
}

/** 首页入口行右侧的摘要文字。 */
private fun rowSummary(id: String, categoryCount: Int): String = when (id) {
    "anniversary" -> "生日 / 倒数日"
    "review" -> "今天做了什么"
    "sync" -> "WebDAV"
    "stats" -> "完成率 · 专注 · 趋势"
    "views" -> "四象限 / 专注 / 习惯"
    "categories" -> "$categoryCount 个"
    "subscriptions" -> "ICS 订阅"
    else -> "导入 / 导出 / 体检"
}
