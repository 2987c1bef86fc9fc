/*
 * Renders the Today screen from the lifecycle-aware state of TodayViewModel and sends every user
 * action back to model methods such as selectDay, submitQuickAdd and the batch operations.
 * Messages and undo prompts leave through onToast and the UndoToast sink. The LazyColumn always
 * lists its fixed cards before the per-day groups. scrollIndexFor depends on that order: it counts
 * the cards to find the header of the selected day. Select mode changes three things at once: the
 * header, the floating action bar and the list's bottom padding.
 */
package com.bradelor.ordo.ui.today

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.DayGroup
import com.bradelor.ordo.core.reviewEntryText
import com.bradelor.ordo.core.reviewEntryVisible
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.ui.common.LocalUiPrefs
import com.bradelor.ordo.ui.common.UndoSnackbarEffect
import com.bradelor.ordo.ui.common.UndoToast
import com.bradelor.ordo.ui.components.DayStrip
import com.bradelor.ordo.ui.components.EmptyTip
import com.bradelor.ordo.ui.components.taskKey
import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.Motion
import com.bradelor.ordo.ui.theme.OrdoTokens

/** 「今天」页：
 *  顶部标题（长按进入多选）、快速添加（带解析预览）、周日期条、任务分组 LazyColumn、
 *  多选批量操作浮条（SelectActionBar，进入/退出带滑入滑出动画）。
 *  toast: UndoToast 统一提示入口，默认空实现。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TodayTab(
    onOpenTask: (Long) -> Unit,
    onToast: (String) -> Unit,
    toast: UndoToast = UndoToast { _, _ -> },
    onNewTask: (Long) -> Unit = {},
    onOpenHabits: () -> Unit = {},
    onOpenFocus: (Long) -> Unit = {},
    onOpenQuadrant: () -> Unit = {},
    onOpenAnnivs: (Boolean) -> Unit = {},
    onOpenReview: () -> Unit = {},
    model: TodayViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // stops updating while the tab is in the background.
    val state by model.state.collectAsStateWithLifecycle()
    val colors = OrdoTokens.colors
    val listState = rememberLazyListState()
    // A state.now of zero or less means the model has not supplied a clock yet, so the device time
    // is used instead.
    val now = if (state.now > 0L) state.now else System.currentTimeMillis()
    val haptic = LocalHapticFeedback.current
    val prefs = LocalUiPrefs.current
    // 减少动效 → 选择浮条的过渡动画禁用（进出场瞬切）。
    val animOff = prefs.reduceMotion
    // Collected here only to pass on to TodayTimeline; changes to the setting recompose the tab.
    val timeblockMinutes by ServiceLocator.settings.timeblockMinutes.collectAsStateWithLifecycle()

    // 时间线任务：选中日那组的任务在前，再接 blockTasks；按 id 去重。
    val timelineTasks = buildList<Task> {
        // Ids go into the set in order, so the first copy of a task wins. Group tasks with ids 1
        // and 2 plus blockTasks with ids 2 and 3 give [1, 2, 3], and task 2 comes from the group.
        val seen = mutableSetOf<Any>()
        // If no group matches the selected day, the timeline shows only blockTasks.
        val selectedDayGroup = state.groups.firstOrNull { it.dayStart == state.selectedDay }
        selectedDayGroup?.tasks?.let { for (t in it) if (seen.add(t.id)) add(t) }
        for (t in state.blockTasks) if (seen.add(t.id)) add(t)
    }
    // This flag controls both whether the review item is emitted and the lead count used for
    // scrolling, so the two stay in step.
    val reviewVisible = reviewEntryVisible(now, state.reviewedToday)
    val selectMode = state.selectMode

    // 选中模式下系统返回先退选，不直接关页。
    BackHandler(enabled = selectMode) { model.exitSelectMode() }

    // Keyed on Unit, so it reloads once each time the tab enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.reload() }

    // 提示文案交给外部展示，展示后清掉。
    LaunchedEffect(state.toast) {
        // The value is copied to a local so it can be smart-cast. Clearing it after delivery means
        // the effect fires again only when a new message value arrives.
        val t = state.toast
        if (t != null) { onToast(t); model.consumeToast() }
    }
    // Hands the pending undo state, the model and the toast sink to the shared undo effect.
    UndoSnackbarEffect(state.undo, model, toast)

    // 切日 → 平滑滚到该日 group 的头部；数据未加载完时找不到则跳过（effect 会再次触发）。
    LaunchedEffect(state.selectedDay, state.groups, prefs.homeTiles) {
        // 组头之前的固定项：习惯行+纪念日+胶囊+时间线（+专注/象限卡）+1，再加复盘入口
        val cardItems = (if (prefs.homeTiles) 4 else 3) + 1 + (if (reviewVisible) 1 else 0)
        // With homeTiles on and review visible, lead is 4+1+1 = 6, which matches tiles, habit,
        // anniversary, pills, timeline and review. With groups [overdue (2 tasks), day X (3
        // tasks)], selecting X gives 6 + 1 + 2 = 9.
        val targetIdx = scrollIndexFor(state.groups, state.selectedDay, cardItems)
        // If one of the keys changes while the scroll is animating, LaunchedEffect cancels it and
        // starts again from the new target.
        if (targetIdx >= 0) listState.animateScrollToItem(targetIdx)
    }

    Column(modifier = Modifier.fillMaxSize().background(colors.bgPage)) {
        // 头部：标题「今天」+ 日期副标
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header swaps between the select-mode counter and the normal title, but the rest
            // of the layout stays in place.
            if (state.selectMode) {
                // 选择模式头部：已选 N 项 + 取消（给用户一个明确的退出入口）。
                Column(modifier = Modifier.weight(1f)) {
                    // The count comes straight from selectedIds, so it updates as cards are
                    // toggled.
                    Text(
                        "已选 ${state.selectedIds.size} 项",
                        color = colors.textPrimary, fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "点卡片继续选，选完用底部操作条",
                        modifier = Modifier.padding(top = 2.dp),
                        color = colors.textTertiary, fontSize = 12.sp,
                    )
                }
                // Calls the same exitSelectMode as the back handler and the bar's cancel action,
                // so every way out of select mode resets state identically.
                Text(
                    "取消",
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { model.exitSelectMode() }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = colors.textSecondary, fontSize = 14.sp,
                )
            } else {
                // 长按标题区进入选择模式。
                Column(modifier = Modifier.weight(1f)
                    .combinedClickable(
                        onClick = {},
                        onLongClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            model.enterSelectMode()
                        },
                    )) {
                    // onClick is an empty lambda, so a tap on the title does nothing and only the
                    // long press has an effect.
                    Text(
                        "今天",
                        color = colors.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                    )
                    // The subtitle shows the selected day, which may not be today.
                    Text(
                        Dates.formatDate(state.selectedDay),
                        modifier = Modifier.padding(top = 2.dp),
                        color = colors.textTertiary, fontSize = 12.sp,
                    )
                }
            }
        }

        // 计划消化入口：有剩余计划行时显示。
        if (state.planCount > 0) {
            // The bound reference opens the plan sheet; the sheet is shown further down while
            // state.planOpen is true.
            PlanTodayEntry(state.planCount, model::openPlanToday)
        }

        // 快速添加（手动提交，不实时监听）
        QuickAddRow(
            text = state.quickText,
            selectedDay = state.selectedDay,
            now = state.now,
            busy = state.quickBusy,
            onTextChange = model::updateQuickText,
            onSubmit = model::submitQuickAdd,
        )

        // 周日期条（dotDays 由 groups 的任务日判定，逾期组除外）
        val dotDays = remember(state.groups) {
            // dayStart 0 marks the overdue group (see GroupHeader) and has no cell in the strip,
            // so it is excluded. The set is recomputed only when groups changes.
            state.groups.filter { it.dayStart != 0L }.map { it.dayStart }.toSet()
        }
        // Tapping a day calls selectDay, which updates selectedDay, and that change triggers the
        // scroll effect above.
        DayStrip(
            days = state.weekDays,
            selected = state.selectedDay,
            marked = dotDays,
            onSelect = model::selectDay,
        )

        // 内容区
        Box(modifier = Modifier.weight(1f)) {
            when {
                // An error outranks both loading and content. The `?: ""` is only there because
                // the nullable property cannot be smart-cast.
                state.error != null -> EmptyTip(state.error ?: "", "切回重进可重试")
                // The spinner appears only on the first load; a reload with existing groups keeps
                // the list on screen.
                state.loading && state.groups.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = colors.brand) }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    // 批量操作条悬浮底部时，给列表尾留出避让空间（最后几项不被操作条遮住）。
                    contentPadding = PaddingValues(bottom = if (state.selectMode) 76.dp else 0.dp),
                ) {
                    // 专注/象限卡（开关关闭时不渲染）。
                    if (prefs.homeTiles) {
                        // Fixed string keys keep each card's identity and scroll position stable
                        // across recompositions.
                        item(key = "today_tiles") {
                            TodayTiles(prefs, onOpenTask, onOpenAnnivs, state)
                        }
                    }

                    item(key = "today_habit") {
                        TodayHabit(onOpenHabits, onToast)
                    }
                    item(key = "today_anniv") {
                        TodayAnniv(onOpenAnnivs)
                    }
                    item(key = "today_pills") {
                        TodayPills(onFocus = { onOpenFocus(0L) }, onQuadrant = onOpenQuadrant)
                    }
                    item(key = "today_timeline") {
                        // Receives the deduplicated timelineTasks built at the top along with the
                        // block length setting.
                        TodayTimeline(timelineTasks, model, onToast, onOpenTask, state, timeblockMinutes)
                    }
                    // 复盘入口行（reviewEntryVisible 为真时显示）。
                    if (reviewVisible) item(key = "today_review") {
                        ReviewEntryRow(label = reviewEntryText(state.reviewedToday), reviewed = state.reviewedToday, onClick = onOpenReview)
                    }
                    // Placed after the fixed cards. It appears only when groups is empty, and in
                    // that case scrollIndexFor finds no target, so the item never skews a scroll.
                    if (state.groups.isEmpty()) item(key = "today_empty") {
                        TodayEmpty(onNewTask, state)
                    }

                    // Header keys use dayStart, so the overdue group gets "h_0". The keys stay
                    // unique only while each dayStart appears once.
                    state.groups.forEach { group ->
                        item(key = "h_${group.dayStart}") { GroupHeader(group, now) }
                        // key 拼 tick：原地改动也换 key，使该项重组。
                        items(group.tasks, key = { taskKey(it, state.tick) }) { task ->
                            TaskItem(
                                task = task, now = now, model = model,
                                onOpenTask = onOpenTask,
                                state = state,
                            )
                        }
                    }
                }
            }

            // 批量操作浮动条：选择模式下悬浮底部（悬于列表上，不影响列表布局）。
            SelectOverlay(
                visible = state.selectMode,
                reduceMotion = animOff,
                modifier = Modifier.align(Alignment.BottomCenter),
            ) {
                // Each callback is wrapped in a lambda; the bar itself only decides which actions
                // are enabled.
                SelectActionBar(
                    selectedCount = state.selectedIds.size,
                    onComplete = { model.batchComplete() },
                    onReschedule = { model.batchRescheduleTomorrow() },
                    onDelete = { model.batchDelete() },
                    onExit = { model.exitSelectMode() },
                )
            }
        }

        // 计划消化弹窗。
        if (state.planOpen) {
            // getOrNull yields a null task once the cursor passes the end of the queue. With 5
            // rows and cursor 2, the sheet shows row 2 and remaining is 3.
            val row = state.planQueue.getOrNull(state.planCursor)
            PlanTodaySheet(
                task = row,
                remaining = state.planQueue.size - state.planCursor,
                busy = state.planBusy,
                now = now,
                tagNames = row?.let { state.tagChips[it.id] ?: emptyList() } ?: emptyList(),
                categoryName = row?.let { state.categories[it.categoryId]?.name ?: "" } ?: "",
                onPick = { model.planPick(it) },
                onDismiss = { model.closePlanToday() },
            )
        }
    }
}

/** 给定 DayGroup 列表 + 目标 day，算 LazyColumn 里该 group 的 header item 索引（无则 -1）。
 *  lead = LazyColumn 中组头之前已有的项数；每组占 1 个头 + 其任务数。 */
private fun scrollIndexFor(groups: List<DayGroup>, day: Long, lead: Int): Int {
    // The index starts after the fixed items that come before the first group header.
    var idx = lead
    for (g in groups) {
        // Returns the position of the matching group's header item, not of its first task.
        if (g.dayStart == day) return idx
        // Each group takes one header plus one item per task. Groups of 2 and then 3 tasks advance
        // the index by 3 and then 4.
        idx += 1 + g.tasks.size
    }
    // Returned when no group has that day; the caller then skips scrolling.
    return -1
}

/** 快速添加：手动提交（不实时监听）。
 *  下方解析预览：日期胶囊 + #标签 chip。
 *  预览纯从 text+selectedDay+now 派生（无副作用），提交走 model.submitQuickAdd。 */
@Composable
private fun QuickAddRow(
    text: String,
    selectedDay: Long,
    now: Long,
    busy: Boolean,
    onTextChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    val colors = OrdoTokens.colors
    // 预览解析（无副作用）：让用户提交前看见解析结果。为 null 时不显示预览。
    val preview = remember(text, selectedDay, now) {
        // This receives state.now unmodified, so it applies the same device-time fallback as
        // TodayTab. remember re-parses only when the text, selected day or clock changes.
        QuickPreview.of(text, selectedDay, if (now > 0L) now else System.currentTimeMillis())
    }
    Column(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The IME Done action and the add button both call the same onSubmit.
            BasicTextField(
                value = text,
                onValueChange = onTextChange,
                modifier = Modifier.weight(1f).height(40.dp),
                singleLine = true,
                textStyle = TextStyle(color = colors.textPrimary, fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onSubmit() }),
                cursorBrush = SolidColor(colors.brand),
                decorationBox = { inner ->
                    Box(modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.bgInput)
                        .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.CenterStart) {
                        // The hint is drawn behind the inner field only while the text is empty,
                        // so it never overlaps typed input.
                        if (text.isEmpty()) Text("快速添加：明天下午3点 开会", color = colors.textTertiary, fontSize = 14.sp)
                        inner()
                    }
                },
            )
            // Disabled while busy is true, but the keyboard's Done action is not tied to this
            // flag.
            Button(
                onClick = onSubmit,
                modifier = Modifier.padding(start = 8.dp).height(40.dp),
                enabled = !busy,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.brand, contentColor = Color.White),
            ) { Text("添加") }
        }
        // 解析预览行：日期胶囊 + #标签 chip
        if (preview != null) QuickAddPreviewRow(preview)
    }
}

/** 快速添加下方预览行：日期胶囊（命中=品牌淡绿实心 / 未命中=灰）+ 解析出的 #标签 chip。
 *  FlowRow 换行兼容窄屏。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun QuickAddPreviewRow(preview: QuickPreview) {
    val colors = OrdoTokens.colors
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // An empty dateText hides only the date capsule; tag chips still show.
        if (preview.dateText.isNotEmpty()) {
            // 日期胶囊：命中 → 品牌淡绿底 + 品牌字；未命中 → 灰底 + 淡灰字
            Text(
                preview.dateText,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (preview.matched) colors.brandLight else colors.bgInput)
                    .padding(horizontal = 9.dp, vertical = 2.dp),
                color = if (preview.matched) colors.brand else colors.textTertiary,
                fontSize = 11.sp,
                maxLines = 1,
            )
        }
        // Each parsed tag is shown with a leading "#" as an outlined chip, in parse order.
        preview.tags.forEach { tag ->
            Text(
                "#$tag",
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .border(Dimens.cardBorder, colors.divider, RoundedCornerShape(999.dp))
                    .padding(horizontal = 9.dp, vertical = 2.dp),
                color = colors.textSecondary,
                fontSize = 11.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * Shows one day group's header: the overdue label or a friendly date with weekday on the left, and
 * the task count on the right.
 */
@Composable
private fun GroupHeader(group: DayGroup, now: Long) {
    // 组头小字灰；逾期组（dayStart == 0）用 danger 色。
    val colors = OrdoTokens.colors
    // A dayStart of 0 is the overdue sentinel used across this screen, including in dotDays.
    val isOverdue = group.dayStart == 0L
    val title = if (isOverdue) "已逾期"
    else "${Dates.formatFriendly(group.dayStart, now)} ${Dates.weekdayCn(group.dayStart)}"
    Row(modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 12.dp, end = 4.dp, bottom = 8.dp), verticalAlignment = Alignment.Top) {
        Text(title, color = if (isOverdue) colors.danger else colors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.weight(1f))
        // The count is the size of the group's task list as loaded, not a filtered count.
        Text("${group.tasks.size} 项", color = colors.textTertiary, fontSize = 12.sp)
    }
}

/** 无任务时的占位：引导在选中日新建任务。 */
@Composable
private fun TodayEmpty(onNewTask: (Long) -> Unit, state: TodayUiState) {
    // The new task is started on the selected day, not necessarily today.
    EmptyTip("最近 7 天还没有任务", "用上方快速添加，或新建一条", "新建任务", onClick = { onNewTask(state.selectedDay) })
}

/** 复盘入口行：未复盘→淡绿底品牌字 / 已复盘→灰底灰字。 */
@Composable
private fun ReviewEntryRow(label: String, reviewed: Boolean, onClick: () -> Unit) {
    val colors = OrdoTokens.colors
    // The outer padding comes before clip and clickable, so the margin is not tappable. The inner
    // padding comes after, so the whole tinted box responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 10.dp, end = 16.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (reviewed) colors.bgInput else colors.brandLight)
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = if (reviewed) colors.textSecondary else colors.brand, fontSize = 13.sp)
        Spacer(Modifier.weight(1f))
        Text("›", color = colors.textTertiary, fontSize = 14.sp)
    }
}

/** 今日页入口胶囊：专注 / 象限。 */
@Composable
internal fun TodayPills(onFocus: () -> Unit, onQuadrant: () -> Unit) {
    val colors = OrdoTokens.colors
    Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 16.dp), verticalAlignment = Alignment.Top) {
        // Both pills share one shape and padding; the focus pill is tinted with the brand color
        // and quadrant stays neutral.
        Text(
            "专注",
            modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(colors.brandLight).clickable { onFocus() }.padding(horizontal = 12.dp, vertical = 5.dp),
            color = colors.brand, fontSize = 12.sp,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "象限",
            modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(colors.bgInput).clickable { onQuadrant() }.padding(horizontal = 12.dp, vertical = 5.dp),
            color = colors.textTertiary, fontSize = 12.sp,
        )
    }
}

/** 多选底部操作条：完成 / 改期 / 删除 / 取消。
 *  选中数 0 时操作按钮禁用（仅取消可用）。 */
@Composable
private fun SelectActionBar(
    selectedCount: Int,
    onComplete: () -> Unit,
    onReschedule: () -> Unit,
    onDelete: () -> Unit,
    onExit: () -> Unit,
) {
    val colors = OrdoTokens.colors
    // Complete, reschedule and delete stay disabled until at least one item is selected.
    val enabled = selectedCount > 0
    Column(modifier = Modifier.fillMaxWidth().background(colors.bgCard)) {
        HorizontalDivider(color = colors.divider)
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SelectAction("完成", colors.success, enabled, onComplete, Modifier.weight(1f))
            SelectAction("改期", colors.brand, enabled, onReschedule, Modifier.weight(1f))
            SelectAction("删除", colors.danger, enabled, onDelete, Modifier.weight(1f))
            // Cancel is always enabled, so the bar can be dismissed even with nothing selected.
            SelectAction("取消", colors.textSecondary, true, onExit, Modifier.weight(1f))
        }
    }
}

/** 浮动条 Overlay：可见性切换时用 Motion 的自底部进入/退出动画；reduceMotion 由 Motion 决定过渡形式。 */
@Composable
private fun SelectOverlay(
    visible: Boolean,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // AnimatedVisibility drops the bar from composition once its exit transition ends, so a hidden
    // bar takes no input.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = Motion.enterFromBottom(reduceMotion),
        exit = Motion.exitToBottom(reduceMotion),
    ) {
        content()
    }
}

/** 单个操作钮（多选底部操作条内）；enabled=false 时禁用并显示灰字。 */
@Composable
private fun SelectAction(
    label: String,
    color: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = OrdoTokens.colors
    // clickable(enabled = false) ignores taps and shows no ripple, and the label turns gray to
    // match.
    Text(
        label,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled) { onClick() }
            .padding(vertical = 10.dp),
        color = if (enabled) color else colors.textTertiary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
}
