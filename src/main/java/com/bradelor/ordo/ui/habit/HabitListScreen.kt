/*
 * Renders the habit feature in Compose from a HabitViewModel's state flow: a full-screen list that
 * switches between a heatmap-plus-list view and an edit view, and a compact today card for
 * embedding elsewhere. Both entry composables collect state with lifecycle awareness, trigger a
 * reload once when they enter composition, and pass each new toast message to the caller before
 * calling consumeToast. Apart from expand/collapse flags, no UI state is changed locally: toggles,
 * restores and opening the editor go to the view model, and the screen redraws from the state it
 * emits next. Each list row's done flag and streak are looked up by id in state.todayItems rather
 * than read from Habit.
 */
package com.bradelor.ordo.ui.habit

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bradelor.ordo.model.Habit
import com.bradelor.ordo.model.HabitTodayItem
import com.bradelor.ordo.ui.components.EmptyTip
import com.bradelor.ordo.ui.components.OrdoFab
import com.bradelor.ordo.ui.theme.OrdoTokens
import com.bradelor.ordo.ui.theme.habitColor

/** 今日卡片展开时最多显示的日课行数 */
private const val CARD_MAX_ROWS = 3

/**
 * Shared by the top bar and every HabitRow, so both are 56dp tall.
 */
private val rowHeight = 56.dp

/**
 * 日课全屏：
 *  1. 顶部返回 + 标题 + 编辑中指示
 *  2. 热力图卡片（最近 12 周 + 本周 / 本月完成次数）
 *  3. 默认态：日课列表（LazyColumn）+ 底部可折叠"已归档"区；右下角 FAB 新建
 *  4. 编辑态：[HabitEditScreen] 覆盖主区域
 */
@Composable
fun HabitListScreen(
    onClose: () -> Unit,
    onToast: (String) -> Unit,
    /** 为 true 时不画返回箭头，也不加状态栏 padding */
    isRoot: Boolean = false,
    viewModel: HabitViewModel = viewModel(),
) {
    // Every field read from state below subscribes this composable, so any emission that changes
    // those fields recomposes the whole screen; collection pauses while the lifecycle is below
    // STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val colors = OrdoTokens.colors

    // Keyed on Unit, so it runs once each time the screen enters composition, not on
    // recomposition; leaving and reopening the screen reloads again.
    LaunchedEffect(Unit) { viewModel.reload() }
    // Re-runs only when the toast value changes, so the same string emitted twice in a row without
    // an intervening change is forwarded once.
    LaunchedEffect(state.toast) {
        val toast = state.toast
        if (toast != null) {
            onToast(toast)
            viewModel.consumeToast()
        }
    }

    // 系统返回键：在编辑态时先退编辑页回列表；在默认态让其冒泡给外层
    BackHandler(enabled = state.editing) { viewModel.closeEdit() }

    // The root tab skips statusBarsPadding, matching the isRoot contract that the outer container
    // handles insets.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bgPage)
            .then(if (!isRoot) Modifier.statusBarsPadding() else Modifier),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            HabitTopBar(
                editing = state.editing,
                // 根 tab 不显示返回箭头；从其他入口拉起时保留返回
                showBack = !isRoot,
                onBack = {
                    if (state.editing) viewModel.closeEdit() else onClose()
                },
            )
            if (state.editing) {
                // weight(1f) in the Column gives the edit screen all height left under the top
                // bar.
                HabitEditScreen(viewModel, Modifier.weight(1f))
            } else {
                HabitHeatCard(
                    counts = state.heatCounts,
                    weekDone = state.weekDone,
                    monthDone = state.monthDone,
                )
                // Branch order matters: an error wins over everything, and the spinner shows only
                // while loading with no habits yet, so a reload over an existing list keeps the
                // list visible instead of flashing a spinner.
                when {
                    state.error != null -> EmptyTip(state.error ?: "", "切回重进可重试")
                    state.loading && state.habits.isEmpty() ->
                        Box(Modifier.fillMaxSize(), Alignment.Center) {
                            CircularProgressIndicator(color = colors.brand)
                        }
                    state.habits.isEmpty() -> EmptyTip(
                        "还没有日课",
                        "点右下角 + 新建，从每天 1 件小事开始",
                    )
                    else -> HabitListBody(state = state, model = viewModel)
                }
            }
        }
        if (!state.editing) {
            // Hidden while editing, so it cannot stack a second editor; null here, versus a Habit
            // passed from HabitRow, is how the view model is asked for a new habit rather than an
            // existing one.
            OrdoFab(
                { viewModel.openEdit(null) },
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(24.dp),
            )
        }
    }
}

/**
 * Fixed-height header row; onBack is called only from the arrow, which is not drawn when showBack
 * is false.
 */
@Composable
private fun HabitTopBar(
    editing: Boolean,
    showBack: Boolean,
    onBack: () -> Unit,
) {
    val colors = OrdoTokens.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showBack) {
            // 仅非根 tab 入口显示返回箭头
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clickable { onBack() }
                    .semantics { contentDescription = "返回" },
                contentAlignment = Alignment.Center,
            ) {
                Text("‹", color = colors.textPrimary, fontSize = 28.sp)
            }
        }
        // The two weighted spacers split the free width equally around the title, so it is
        // centered between the arrow box and the indicator text, not on the screen; with the 44dp
        // arrow and an empty indicator it sits right of the screen's center.
        Spacer(Modifier.weight(1f))
        // 中心标题：纯文本，无计数
        Text(
            text = "日课",
            color = colors.textPrimary,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.weight(1f))
        // Always composed, even as an empty string, so the layout of the title does not jump
        // between the two modes more than the indicator's own width.
        Text(
            text = if (editing) "编辑中" else "",
            color = colors.brand,
            fontSize = 12.sp,
        )
    }
}

/**
 * 热力图卡片：标题"日课热力图" + 热力图 + 本周 / 本月完成次数文案。
 */
@Composable
private fun HabitHeatCard(counts: List<Int>, weekDone: Int, monthDone: Int) {
    val colors = OrdoTokens.colors
    // Modifier order is significant: the first padding is the outer margin, clip and background
    // then paint the rounded card, and the last padding insets the content inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 16.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.bgCard)
            .padding(16.dp),
    ) {
        Text(
            text = "日课热力图",
            color = colors.textPrimary,
            fontSize = 15.sp,
        )
        // counts is handed through unchanged; this card only adds the title and the two totals.
        HabitHeatmap(counts, Modifier.padding(top = 10.dp))
        Text(
            text = "最近 12 周 · 本周完成 $weekDone 次",
            color = colors.textTertiary,
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
        Text(
            text = "本月完成 $monthDone 次",
            color = colors.textTertiary,
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

/**
 * Splits state.habits into active rows and an archived section inside one LazyColumn; the trailing
 * gap item keeps the last row clear of the FAB.
 */
@Composable
private fun HabitListBody(
    state: HabitUiState,
    model: HabitViewModel,
) {
    // Both partitions are cached against state.habits and recomputed only when that list changes,
    // not on every recomposition caused by other state fields.
    val active = remember(state.habits) { state.habits.filterNot { it.archived } }
    val archived = remember(state.habits) { state.habits.filter { it.archived } }
    // Keys must be unique within the LazyColumn; because every active key embeds habit.id with an
    // hb_ prefix, and the other two keys are fixed strings, unique ids are enough. For id 7 undone
    // at stamp 3 the key is hb_7_false_3; toggling it yields hb_7_true_3, so the row is treated as
    // a new item and its remembered state is dropped.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
    ) {
        // key 含打卡状态 + 热力图戳，保证打卡后该行强制刷新；hb_ 前缀避免与其他 item key 冲突
        items(
            active,
            key = { habit ->
                "hb_${habit.id}_${doneOf(state, habit.id)}_${state.heatStamp}"
            },
        ) { habit ->
            HabitRow(
                habit = habit,
                done = doneOf(state, habit.id),
                streak = streakOf(state, habit.id),
                onToggle = { model.toggle(habit.id) },
                onOpen = { model.openEdit(habit) },
            )
        }
        // The archived section is omitted entirely when nothing is archived, so its header never
        // shows a count of 0.
        if (archived.isNotEmpty()) {
            item(key = "archived_box") {
                // This flag lives inside the lazy item keyed archived_box, starts expanded, and
                // survives configuration changes through rememberSaveable.
                var expanded by rememberSaveable { mutableStateOf(true) }
                ArchivedBox(
                    list = archived,
                    expanded = expanded,
                    onToggle = { expanded = !expanded },
                    onRestore = { id -> model.restore(id) },
                )
            }
        }
        // 列表底部留点空，防 FAB 遮挡最后一行
        item(key = "bottom_gap") { Spacer(Modifier.height(80.dp)) }
    }
}

/**
 * One active habit row: the left area opens the editor, the right glyph toggles today's check-in,
 * and the two click targets do not overlap.
 */
@Composable
private fun HabitRow(
    habit: Habit,
    done: Boolean,
    streak: Int,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
) {
    val colors = OrdoTokens.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 左侧色点 + 名字 + 副标题；整块点击触发 onOpen（不含右侧 checkbox）
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable { onOpen() },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(habitColor(habit.color)),
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp),
            ) {
                Text(
                    text = habit.name,
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = habitSubText(habit),
                    color = colors.textTertiary,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
        // Placed outside the clickable left Row, so tapping the streak does not open the editor.
        HabitStreakBadge(streak)
        // 右侧大勾 checkbox，点击单独切换（不触发 onOpen）
        Text(
            text = if (done) "✓" else "○",
            color = if (done) colors.success else colors.textTertiary,
            fontSize = 20.sp,
            modifier = Modifier
                .padding(start = 10.dp)
                .clickable { onToggle() },
        )
    }
}

/** 归档操作的背景。 */
@Composable
private fun ArchiveBackground() {
    val colors = OrdoTokens.colors
    Box(
        Modifier.fillMaxSize().background(colors.warning),
        contentAlignment = Alignment.CenterEnd,
    ) {
        Text(
            text = "归档",
            color = Color.White,
            fontSize = 14.sp,
            modifier = Modifier.padding(end = 24.dp),
        )
    }
}

/**
 * Collapsible archived section; internal, so it can be reused within the module. Every archived
 * habit is composed eagerly in a forEach inside one lazy item, so a long archive is not
 * virtualized.
 */
@Composable
internal fun ArchivedBox(
    list: List<Habit>,
    expanded: Boolean,
    onToggle: () -> Unit,
    onRestore: (Long) -> Unit,
) {
    val colors = OrdoTokens.colors
    Column(modifier = Modifier.fillMaxWidth()) {
        // The whole header row toggles expansion; the count reflects the full list whether or not
        // it is expanded.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onToggle() }
                .padding(top = 12.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "已归档 (${list.size})",
                color = colors.textTertiary,
                fontSize = 13.sp,
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = if (expanded) "收起" else "展开",
                color = colors.textTertiary,
                fontSize = 12.sp,
            )
        }
        // When collapsed only the header is composed; expanded draws one 44dp row per archived
        // habit in list order.
        if (expanded) {
            list.forEach { h ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = h.name,
                        color = colors.textSecondary,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Passes the habit's id, not the Habit, so the caller works from ids alone.
                    Text(
                        text = "恢复",
                        color = colors.brand,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .padding(start = 12.dp)
                            .clickable(onClick = { onRestore(h.id) }),
                    )
                }
            }
        }
    }
}

/**
 * 日课今日卡片：清單+打卡+会折叠
 *   - 折叠态：仅显示"日课  N/M"和"全部 ›"
 *   - 展开态：显示最多 3 个日课行 + "还有 N 项 ›"
 */
@Composable
fun HabitTodayCard(
    onOpenAll: () -> Unit,
    onToast: (String) -> Unit,
    viewModel: HabitViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val colors = OrdoTokens.colors
    // Independent of the archived flag in HabitListBody; starts expanded and is saved across
    // configuration changes.
    var expanded by rememberSaveable { mutableStateOf(true) }

    // Calls reloadToday rather than reload, so this card asks only for today's data, not the full
    // list and heatmap.
    LaunchedEffect(Unit) { viewModel.reloadToday() }
    LaunchedEffect(state.toast) {
        val toast = state.toast
        if (toast != null) {
            onToast(toast)
            viewModel.consumeToast()
        }
    }

    // Header counts, the row list and the overflow label are all derived from this one list, so
    // they stay consistent within a frame.
    val items = state.todayItems

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 12.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.bgCard)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "日课",
                color = colors.textPrimary,
                fontSize = 15.sp,
            )
            // Counts done items against all items, e.g. 2 done of 5 renders "  2/5"; with no items
            // it shows "  0/0".
            Text(
                text = "  ${items.count { it.done }}/${items.size}",
                color = colors.textTertiary,
                fontSize = 12.sp,
            )
            Spacer(Modifier.weight(1f))
            // The collapse toggle is hidden when there is nothing to collapse, but "全部 ›" stays so
            // the full screen remains reachable.
            if (items.isNotEmpty()) {
                Text(
                    text = if (expanded) "收起" else "展开",
                    color = colors.textTertiary,
                    fontSize = 12.sp,
                    modifier = Modifier.clickable { expanded = !expanded },
                )
            }
            Text(
                text = "全部 ›",
                color = colors.brand,
                fontSize = 12.sp,
                modifier = Modifier
                    .padding(start = 12.dp)
                    .clickable { onOpenAll() },
            )
        }
        // The empty prompt shows regardless of expanded, and tapping it goes through onOpenAll
        // just like "全部 ›".
        if (items.isEmpty()) {
            Text(
                text = "还没有日课，点此新建 ›",
                color = colors.textTertiary,
                fontSize = 13.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .clickable { onOpenAll() },
            )
        } else if (expanded) {
            // Rows keep todayItems order; with 5 items the first 3 are shown and the label below
            // reads "还有 2 项 ›"; with exactly 3 no label is drawn.
            val shown = items.take(CARD_MAX_ROWS)
            shown.forEach { item ->
                TodayHabitRow(item = item, onToggle = { viewModel.toggle(item.id) })
            }
            if (items.size > CARD_MAX_ROWS) {
                Text(
                    text = "还有 ${items.size - CARD_MAX_ROWS} 项 ›",
                    color = colors.textTertiary,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .clickable { onOpenAll() },
                )
            }
        }
    }
}

/**
 * Compact 36dp today row; only the trailing glyph is clickable, and it calls the view model's
 * toggle with the item's id.
 */
@Composable
private fun TodayHabitRow(
    item: HabitTodayItem,
    onToggle: () -> Unit,
) {
    val colors = OrdoTokens.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(habitColor(item.color)),
        )
        Text(
            text = item.name,
            color = colors.textPrimary,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
        )
        // A streak of 0 or below renders an empty string rather than removing the Text, keeping
        // the check glyph's position stable.
        Text(
            text = if (item.streak > 0) "🔥 ${item.streak} 天" else "",
            color = colors.textTertiary,
            fontSize = 11.sp,
        )
        // Same glyph and colour rule as HabitRow, at a smaller size to fit the shorter row.
        Text(
            text = if (item.done) "✓" else "○",
            color = if (item.done) colors.success else colors.textTertiary,
            fontSize = 18.sp,
            modifier = Modifier
                .padding(start = 8.dp)
                .clickable { onToggle() },
        )
    }
}

/** 今日是否已打卡；今日列表里没有该日课时视为未打卡 */
private fun doneOf(state: HabitUiState, id: Long): Boolean =
    state.todayItems.firstOrNull { it.id == id }?.done ?: false

/** 当前连续天数；今日列表里没有该日课时为 0 */
private fun streakOf(state: HabitUiState, id: Long): Int =
    state.todayItems.firstOrNull { it.id == id }?.streak ?: 0
