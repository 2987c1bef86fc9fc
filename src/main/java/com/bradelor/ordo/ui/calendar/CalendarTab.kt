/*
 * Renders a calendar screen that switches between a month grid with a list of the selected day's
 * tasks and a week grid where tasks can be dragged to other days. CalendarTab collects
 * CalendarViewModel state, reloads it once on first composition, passes one-shot toasts and undo
 * prompts outward, then routes to WeekBody or MonthBody by state.mode. An error message takes
 * priority over both bodies. Every user action (mode switch, period step, day pick, drop, undo) is
 * sent back to the model, and the screen updates only when the next state arrives. UndoBar is a
 * compact bar with undo and close actions, also used outside this screen.
 */
package com.bradelor.ordo.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.monthDropBlockedText
import com.bradelor.ordo.core.weekRangeLabel
import com.bradelor.ordo.ui.common.UNDO_ACTION_LABEL
import com.bradelor.ordo.ui.common.UndoSnackbarEffect
import com.bradelor.ordo.ui.common.UndoToast
import com.bradelor.ordo.ui.components.EmptyTip
import com.bradelor.ordo.ui.components.taskKey
import com.bradelor.ordo.ui.theme.OrdoTokens

/**
 * Calendar — month grid + per-day task list, plus a week mode.
 *
 * @param onOpenTask invoked with the task id when a row is tapped.
 * @param onToast shows a one-off transient message.
 * @param toast the transient-toast surface used for messages with an undo.
 * @param onAddTask invoked with the selected day to add a task on it.
 * @param model the screen's ViewModel.
 */
@Composable
fun CalendarTab(
    onOpenTask: (Long) -> Unit,
    onToast: (String) -> Unit,
    toast: UndoToast = UndoToast { _, _ -> },
    onAddTask: (Long) -> Unit = {},
    model: CalendarViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // updates are not applied while the screen is in the background.
    val state by model.state.collectAsStateWithLifecycle()
    val c = OrdoTokens.colors
    // A non-positive state.now falls back to the wall clock, so the first frames still have a
    // current time to compare dates against before the model supplies one.
    val now = if (state.now > 0L) state.now else System.currentTimeMillis()

    // Reload on first composition, then forward one-shot model toasts.
    LaunchedEffect(Unit) { model.reload() }
    // The effect restarts whenever state.toast changes; a null value does nothing, and otherwise
    // the message goes to onToast before model.consumeToast is called.
    LaunchedEffect(state.toast) {
        state.toast?.let { msg ->
            onToast(msg)
            model.consumeToast()
        }
    }
    // Undo prompts carried in state.undo are delegated to the shared undo effect, together with
    // the model and the toast surface.
    UndoSnackbarEffect(state.undo, model, toast)

    Column(
        modifier = Modifier.fillMaxSize().background(c.bgPage),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Mode pills
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The highlight is derived from state.mode, so a tap only asks the model to switch and
            // the chip changes once the new state is emitted.
            ModeChip("月", isSelected = state.mode == CALENDAR_MODE_MONTH) { model.setMode(CALENDAR_MODE_MONTH) }
            Spacer(Modifier.width(8.dp))
            ModeChip("周", isSelected = state.mode == CALENDAR_MODE_WEEK) { model.setMode(CALENDAR_MODE_WEEK) }
        }

        // Period header with prev / next buttons
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 4.dp, end = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The 44dp box gives the small arrow glyph a larger tap target, and its content
            // description follows the mode so screen readers announce a week step or a month step.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clickable { model.prevPeriod() }
                    .semantics {
                        contentDescription = if (state.mode == CALENDAR_MODE_WEEK) "上一周" else "上一月"
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text("‹", color = c.textPrimary, fontSize = 24.sp)
            }
            // Week mode labels the range starting at state.weekStart, month mode formats
            // state.anchor, and the other field is not read for the label.
            val label = if (state.mode == CALENDAR_MODE_WEEK) {
                weekRangeLabel(state.weekStart)
            } else {
                Dates.formatMonth(state.anchor)
            }
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = c.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clickable { model.nextPeriod() }
                    .semantics {
                        contentDescription = if (state.mode == CALENDAR_MODE_WEEK) "下一周" else "下一月"
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text("›", color = c.textPrimary, fontSize = 24.sp)
            }
        }

        // Header weekday row
        if (state.mode == CALENDAR_MODE_MONTH) {
            // Each weekday label gets an equal weight share of the row, so the header lines up
            // with the grid only when the grid uses the same number of equal columns.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(start = 8.dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Dates.WEEK_DAYS.forEach { label ->
                    Text(
                        text = label,
                        modifier = Modifier.weight(1f),
                        color = c.textTertiary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }

        // Body
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // EmptyTip returns Unit, which is non-null, so the elvis branch and its mode switch
            // run only when state.error is null.
            state.error?.let { msg ->
                EmptyTip(msg, "切回重进可重试")
            } ?: when (state.mode) {
                CALENDAR_MODE_WEEK -> WeekBody(
                    state = state,
                    now = now,
                    onOpenTask = onOpenTask,
                    onToast = onToast,
                    model = model,
                )
                else -> {
                    // In month mode, an empty cell list is treated as still loading and shows a
                    // spinner. Week mode has no such check and renders its grid directly.
                    if (state.cells.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(color = c.brand)
                        }
                    } else {
                        MonthBody(
                            state = state,
                            now = now,
                            onOpenTask = onOpenTask,
                            onAddTask = onAddTask,
                            onToast = onToast,
                            model = model,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Stacks the week grid with an undo bar overlaid at the bottom. Drops go to model.drop, day taps
 * go to model.selectDay, and a blocked drop always shows the same fixed toast whatever the cause.
 */
@Composable
private fun WeekBody(
    state: CalendarUiState,
    now: Long,
    onOpenTask: (Long) -> Unit,
    onToast: (String) -> Unit,
    model: CalendarViewModel,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        WeekGrid(
            weekStart = state.weekStart,
            tasks = state.weekTasks,
            selectedDay = state.selectedDay,
            now = now,
            categoryColors = state.categoryColors,
            onDrop = model::drop,
            onOpen = onOpenTask,
            onBlocked = { onToast("这个任务暂时不能移动") },
            onPickDay = model::selectDay,
            modifier = Modifier.fillMaxSize(),
        )
        // The bar appears only while state.undoText is non-null. Undo and dismiss are both left to
        // the model, which is expected to clear the text and so remove the bar.
        state.undoText?.let { text ->
            UndoBar(
                text = text,
                onUndo = model::undoDrop,
                onDismiss = model::dismissUndo,
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
            )
        }
    }
}

/**
 * Lays out the month grid, a divider, a label for the selected day, and then either an empty tip
 * or that day's tasks. The weighted last part takes all the height the grid leaves.
 */
@Composable
private fun MonthBody(
    state: CalendarUiState,
    now: Long,
    onOpenTask: (Long) -> Unit,
    onAddTask: (Long) -> Unit,
    onToast: (String) -> Unit,
    model: CalendarViewModel,
) {
    val c = OrdoTokens.colors
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Month drops go to dropToDay rather than the week view's drop, and a blocked drop's
        // reason is turned into a specific message through monthDropBlockedText.
        MonthGrid(
            cells = state.cells,
            selected = state.selectedDay,
            anchor = state.anchor,
            marked = state.marked,
            now = now,
            onSelect = model::selectDay,
            chips = state.monthChips,
            onDrop = model::dropToDay,
            onBlocked = { reason -> onToast(monthDropBlockedText(reason)) },
            focusLevels = state.focusLevels,
            jieqi = state.jieqi,
        )

        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp),
            color = c.divider,
        )

        // Combines a date phrased relative to now with the weekday name of the selected day.
        val dayLabel = "${Dates.formatFriendly(state.selectedDay, now)} ${Dates.weekdayCn(state.selectedDay)}"
        Text(
            text = dayLabel,
            modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 6.dp),
            color = c.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )

        // With no tasks on the selected day, the tip's action passes that day to onAddTask, so a
        // new task starts on the day the user is looking at.
        if (state.dayTasks.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                EmptyTip(
                    tipText = "这一天还没有安排",
                    subText = "选中哪天，就加到哪天",
                    actionText = "在这天加一条",
                    onClick = { onAddTask(state.selectedDay) },
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f)
                    .padding(horizontal = 16.dp),
            ) {
                val dayTasks = state.dayTasks
                // LazyColumn throws when two items share a key, so taskKey must give distinct
                // tasks distinct keys for the same tick.
                items(
                    dayTasks,
                    // Keyed by task and tick so rows stay stable across edits.
                    key = { task -> taskKey(task, state.tick) },
                ) { task ->
                    DayTaskItem(
                        task = task,
                        now = now,
                        state = state,
                        model = model,
                        onOpenTask = onOpenTask,
                    )
                }
            }
        }
    }
}

/**
 * Selected chips use the brand colour with white text. clip comes before background to round the
 * fill, and clickable comes before padding so the whole padded pill responds to taps.
 */
@Composable
private fun ModeChip(label: String, isSelected: Boolean, onClick: () -> Unit) {
    val c = OrdoTokens.colors
    val bg = if (isSelected) c.brand else c.bgInput
    val fg = if (isSelected) Color.White else c.textSecondary
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 6.dp),
        color = fg,
        fontSize = 13.sp,
    )
}

/**
 * 撤销条：提示文字 + 「撤销」 + 关闭，宽度随内容（不铺满，避开右下角的新建按钮）。
 * 日历周视图拖动改期、四象限拖放后显示。
 */
@Composable
fun UndoBar(
    text: String,
    onUndo: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = OrdoTokens.colors
    // The row has no width-filling modifier, so the bar wraps its content instead of spanning the
    // screen.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(c.textPrimary)
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight with fill set to false lets the message shrink to leave room for the two actions
        // without stretching when short. With one line and an ellipsis, long text is cut off
        // rather than pushing the buttons out.
        Text(
            text = text,
            modifier = Modifier.weight(1f, fill = false).padding(vertical = 12.dp),
            color = c.bgCard,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Padding is applied after clickable, so the 12dp around the label counts as part of the
        // tap target.
        Text(
            text = UNDO_ACTION_LABEL,
            modifier = Modifier.clickable { onUndo() }.padding(12.dp),
            color = c.brandLight,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
        // The close glyph has no readable text for screen readers, so it carries its own content
        // description. Its colours are the reverse of the card's, matching the message text on the
        // dark bar.
        Text(
            text = "×",
            modifier = Modifier
                .clickable { onDismiss() }
                .semantics { contentDescription = "关闭" }
                .padding(12.dp),
            color = c.bgCard,
            fontSize = 16.sp,
        )
    }
}
