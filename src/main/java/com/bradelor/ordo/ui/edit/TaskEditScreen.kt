/*
 * Edits one task in a single scrolling Compose form, with local dialog flags layered over state
 * from a TaskEditViewModel. The screen collects the view model's state flow and draws every field
 * from it. Each user action is passed to a view model method, and the new state recomposes the
 * form; the only state kept here is which dialogs are open, whether the title was touched and
 * whether the note field was revealed. Date and time pickers are full-screen dialogs drawn after
 * the main column. Their confirm buttons turn the picker's UTC day millis into values for the view
 * model. The private helpers at the end draw the shared card, row and chip shapes used by every
 * section.
 */
package com.bradelor.ordo.ui.edit

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.priorityLabel
import com.bradelor.ordo.ui.theme.priorityColor
import com.bradelor.ordo.ui.theme.OrdoTokens
import com.bradelor.ordo.core.freqLabel
import com.bradelor.ordo.core.presetRule
import java.util.TimeZone

/**
 * 任务编辑页。
 * [onSaveTemplate] 点击「存为模板」时调用。
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun TaskEditScreen(
    taskId: Long,
    onClose: () -> Unit,
    onSaveTemplate: () -> Unit = {},
    draftDay: Long = 0L,
    viewModel: TaskEditViewModel = viewModel(),
) {
    // The whole form redraws from this one snapshot, and collectAsStateWithLifecycle stops
    // collecting while the screen's lifecycle is below the started state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val colors = OrdoTokens.colors
    val context = LocalContext.current
    // Each picker and the delete confirmation has its own flag, and a dialog is drawn below
    // whenever its flag is true. These use remember rather than rememberSaveable, so an open
    // dialog closes if the activity is recreated.
    var showDatePicker by remember { mutableStateOf(false) }
    var showTimePicker by remember { mutableStateOf(false) }
    var showStartDatePicker by remember { mutableStateOf(false) }
    var showStartTimePicker by remember { mutableStateOf(false) }
    var showUntilPicker by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // This stays false until the first keystroke, which keeps a new, empty title from showing the
    // error colour straight away.
    var titleTouched by remember { mutableStateOf(false) }
    // Once this is set, it stays set for the life of the composition. A task whose note is already
    // non-empty shows the field without it.
    var showNote by remember { mutableStateOf(false) }

    // The view model is started again only when taskId or draftDay changes, not on every
    // recomposition. Both values are passed through, so a new task can be seeded with a draft day.
    LaunchedEffect(taskId, draftDay) { viewModel.start(taskId, draftDay) }
    // Closing is triggered by the state flag and not by a direct call, so a load that finds no
    // task leaves the screen as soon as the flag turns true.
    LaunchedEffect(state.notFound) { if (state.notFound) onClose() }
    // The effect is keyed on the toast text, so it runs again each time a new message arrives.
    // consumeToast is called after showing it, so the view model can clear the message.
    LaunchedEffect(state.toast) {
        val msg = state.toast
        if (msg != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            viewModel.consumeToast()
        }
    }

    // statusBarsPadding keeps the top bar below the system status bar. The inner column then takes
    // all the remaining height.
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.bgPage)
            .statusBarsPadding(),
    ) {
        // 顶栏：取消 · 标题 · 保存
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel leaves through onClose without saving, so unsaved edits in the view model are
            // dropped along with the screen.
            Text(
                "取消", color = colors.textSecondary, fontSize = 15.sp,
                modifier = Modifier.clickable { onClose() },
            )
            // The two equal-weight spacers around the heading keep it centred between Cancel and
            // Save.
            Spacer(Modifier.weight(1f))
            // A taskId above 0 means an existing task is open, and that switches the heading to
            // the edit title. Zero or a negative id gives the new-task heading.
            Text(
                if (state.taskId > 0) "编辑任务" else "新建任务",
                color = colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.weight(1f))
            // While state.saving is true, the button is greyed and its click is turned off, so a
            // second tap cannot start a second save. onClose is passed along so the view model can
            // close the screen after it saves.
            Text(
                "保存",
                color = if (state.saving) colors.textTertiary else colors.brand,
                fontSize = 15.sp,
                modifier = Modifier.clickable(enabled = !state.saving) { viewModel.save(onClose) },
            )
        }

        // weight(1f) gives the form all the height left under the top bar. imePadding keeps the
        // focused field above the keyboard while the content scrolls.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(16.dp),
        ) {
            // 标题与备注
            CardBox {
                // The title field always shows. The note field shows only once it has content or
                // the user asks for it.
                Column {
                    // The error state waits until the title has been edited once or a save was
                    // refused, so a blank new task is not flagged red before any typing.
                    OutlinedTextField(
                        value = state.title,
                        onValueChange = {
                            titleTouched = true
                            viewModel.setTitle(it)
                        },
                        placeholder = { Text("任务标题", color = colors.textTertiary, fontSize = 14.sp) },
                        isError = (titleTouched || state.titleError) && state.title.isBlank(),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // A task loaded with a note shows the field right away. An empty note stays
                    // hidden behind the add link until the link is tapped.
                    if (showNote || state.note.isNotEmpty()) {
                        OutlinedTextField(
                            value = state.note,
                            onValueChange = viewModel::setNote,
                            placeholder = { Text("备注", color = colors.textTertiary, fontSize = 14.sp) },
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        )
                    } else {
                        Text(
                            "添加备注", color = colors.brand, fontSize = 13.sp,
                            modifier = Modifier.padding(top = 8.dp).clickable { showNote = true },
                        )
                    }
                }
            }

            // 日期/时间/全天/开始
            CardBox {
                // Dates are epoch millis, and a value of 0 or below means unset. Every row here
                // checks dueAt > 0 before it formats a value.
                Column {
                    // 日期
                    SelectRow(
                        "日期", if (state.dueAt > 0) Dates.formatDate(state.dueAt) else "无日期",
                        if (state.dueAt > 0) colors.textPrimary else colors.textTertiary,
                        enabled = true,
                    ) { showDatePicker = true }
                    // 时间
                    SelectRow(
                        "时间",
                        when {
                            // The order of the cases matters: a missing date is checked before
                            // all-day, so an all-day flag on a task without a date still shows
                            // dashes.
                            state.dueAt <= 0L -> "--:--"
                            state.isAllDay -> "全天"
                            else -> Dates.formatTime(state.dueAt)
                        },
                        if (state.dueAt > 0 && !state.isAllDay) colors.textPrimary else colors.textTertiary,
                        enabled = state.dueAt > 0 && !state.isAllDay,
                    ) { showTimePicker = true }
                    // 全天
                    ToggleRow("全天", state.isAllDay) { viewModel.setAllDay(it) }
                    // 开始
                    SelectRow(
                        "开始",
                        if (state.startAt > 0) Dates.formatDate(state.startAt) else "不设置",
                        if (state.startAt > 0) colors.textPrimary else colors.textTertiary,
                        enabled = state.dueAt > 0 && !state.isAllDay,
                    ) { showStartDatePicker = true }
                    // 开始时间
                    SelectRow(
                        "开始时间",
                        if (state.dueAt > 0 && !state.isAllDay && state.startAt > 0)
                            Dates.formatTime(state.startAt) else "--:--",
                        if (state.dueAt > 0 && !state.isAllDay && state.startAt > 0)
                            colors.textPrimary else colors.textTertiary,
                        enabled = state.dueAt > 0 && !state.isAllDay,
                    ) { showStartTimePicker = true }
                    // 非法区间提示（保存时会被忽略）
                    if (state.startAt > 0 && state.dueAt > 0 && state.startAt >= state.dueAt) {
                        // The warning appears only when both ends are set and the start is not
                        // strictly before the due time. For example, equal values of start and due
                        // trigger it.
                        Text(
                            "开始需早于截止（保存时会忽略）", color = colors.warning, fontSize = 11.sp,
                            modifier = Modifier.padding(bottom = 4.dp),
                        )
                    }
                    // 快捷操作
                    if (state.dueAt > 0) {
                        // The clear-date action appears only while a due date exists. It calls
                        // clearDate and does not touch startAt here.
                        Text(
                            "清除日期", color = colors.danger, fontSize = 14.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { viewModel.clearDate() }
                                .padding(vertical = 12.dp),
                        )
                    }
                    // The clear-start action appears whenever a start exists, even when the start
                    // rows above are turned off because of all-day or a missing due date.
                    if (state.startAt > 0) {
                        Text(
                            "清除开始", color = colors.danger, fontSize = 14.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { viewModel.clearStart() }
                                .padding(bottom = 12.dp),
                        )
                    }
                }
            }

            // 优先级
            CardBox {
                // Each priority is drawn as a chip with its own colour, and the chip matching
                // state.priority is filled.
                Column {
                    SectionLabel("优先级")
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The model's priorities: 0 紧急, 1 高, 2 普通, 3 低.
                        priorityValues.forEach { p ->
                            ChoiceChip(priorityLabel(p), state.priority == p, selectedColor = priorityColor(p)) {
                                // Picking the priority that is already selected still calls
                                // setPriority. Nothing here filters out repeat taps.
                                viewModel.setPriority(p)
                            }
                        }
                    }
                }
            }

            // 分类
            CardBox {
                // The list of categories comes from state, and a fixed first chip stands for no
                // category.
                Column {
                    SectionLabel("分类")
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // An id of 0 is the task without a list.
                        ChoiceChip("无", state.categoryId == 0L, colors.brand) { viewModel.setCategoryId(0L) }
                        // The chips follow the order of state.categories. A categoryId that
                        // matches no entry and is not 0 leaves every chip unselected.
                        state.categories.forEach { cat ->
                            ChoiceChip(cat.name, state.categoryId == cat.id, colors.brand) { viewModel.setCategoryId(cat.id) }
                        }
                    }
                }
            }

            // 标签
            CardBox {
                // Tags are capped at five on this screen. The counter and the input's enabled flag
                // both compare against that number.
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SectionLabel("标签")
                        Spacer(Modifier.weight(1f))
                        // The counter reads, for example, 3/5 when three tags exist. It uses the
                        // same padding as the section label so the two line up.
                        Text("${state.tagNames.size}/5", color = colors.textTertiary, fontSize = 11.sp, modifier = Modifier.padding(bottom = 10.dp))
                    }
                    // The FlowRow is skipped when there are no tags, so no empty gap sits above
                    // the input.
                    if (state.tagNames.isNotEmpty()) {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Every tag chip is drawn as selected, and tapping one removes that
                            // tag by name.
                            state.tagNames.forEach { name ->
                                ChoiceChip(name, selected = true, selectedColor = colors.brand) { viewModel.removeTag(name) }
                            }
                        }
                    }
                    // The input is turned off once five tags exist. Pressing the keyboard's Done
                    // key calls addTag, which reads the text already sent through updateTagInput.
                    OutlinedTextField(
                        value = state.tagInput,
                        onValueChange = viewModel::updateTagInput,
                        placeholder = {
                            Text("输入标签后回车添加", color = colors.textTertiary, fontSize = 13.sp)
                        },
                        singleLine = true,
                        enabled = state.tagNames.size < 5,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { viewModel.addTag() }),
                    )
                }
            }

            // 提醒
            CardBox {
                // Reminder offsets are picked from fixed chips. A hint appears when no due date
                // exists.
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SectionLabel("提醒")
                        Spacer(Modifier.weight(1f))
                        // Only the hint depends on the due date. The chips below stay clickable
                        // without one.
                        if (state.dueAt <= 0L) {
                            Text("先设置日期才能提醒", color = colors.warning, fontSize = 11.sp, modifier = Modifier.padding(bottom = 10.dp))
                        }
                    }
                    // Each value in remindValues becomes a chip, and the chip equal to
                    // state.remindMinutes is filled.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        remindValues.forEach { m ->
                            ChoiceChip(remindLabel(m), state.remindMinutes == m, selectedColor = colors.brand) {
                                // The picked minute value is passed as is. For example, tapping
                                // the +1h chip sends 60.
                                viewModel.setRemind(m)
                            }
                        }
                    }
                }
            }

            // 催醒（nag）
            NagRow(state.nagMinutes, state.dueAt, state.remindMinutes, viewModel::setNag)

            // 循环
            CardBox {
                // Repeat presets always show. The detailed rule editor appears below them only
                // while state.repeatExpanded is true.
                Column {
                    SectionLabel("重复")
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The chip callbacks send string keys such as "week" or "custom" to
                        // onPresetRepeat.
                        RepeatChips(state, viewModel::onPresetRepeat)
                    }
                    // The panel gets the whole view model because it calls several setters
                    // directly. Its until row opens the picker dialog held in this screen's own
                    // flag.
                    if (state.repeatExpanded) {
                        RepeatPanel(state, viewModel, onPickUntil = { showUntilPicker = true })
                    }
                }
            }

            // 子任务（仅编辑已存在的父任务时可用）
            if (state.taskId > 0 && state.parentId == 0L) {
                // The section shows only for a saved task whose parentId is 0, so a subtask cannot
                // receive subtasks of its own here.
                CardBox {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            SectionLabel("子任务")
                            Spacer(Modifier.weight(1f))
                            // The count is done children out of all children. For example, two
                            // done out of five reads 2/5.
                            val done = state.children.count { it.done }
                            Text(
                                "$done/${state.children.size}",
                                color = colors.textTertiary, fontSize = 12.sp,
                                modifier = Modifier.padding(bottom = 10.dp),
                            )
                        }
                        // The list shows placeholder text when there are no children. Otherwise
                        // each child gets its own toggle and delete actions.
                        if (state.children.isEmpty()) {
                            Text("还没有子任务", color = colors.textTertiary, fontSize = 12.sp)
                        } else {
                            // Each row's callbacks hold on to that child object, so a toggle or
                            // delete targets the exact task drawn in the row.
                            state.children.forEach { child ->
                                ChildRow(child, onToggle = { viewModel.toggleChild(child) },
                                    onDelete = { viewModel.deleteChild(child) })
                            }
                        }
                        // The field and the + button both call addChild, so the keyboard Done key
                        // and a tap take the same path.
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onValueChange only stores the text through updateChildInput. Nothing
                            // is added until Done or + is pressed.
                            OutlinedTextField(
                                value = state.childInput,
                                onValueChange = viewModel::updateChildInput,
                                placeholder = { Text("添加子任务（回车输入更多）", color = colors.textTertiary, fontSize = 13.sp) },
                                singleLine = true,
                                modifier = Modifier.weight(1f),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                keyboardActions = KeyboardActions(onDone = { viewModel.addChild() }),
                            )
                            // The + button is a clickable text clipped to a rounded square, 40 dp
                            // to match the field height.
                            Text(
                                "+",
                                color = Color.White,
                                fontSize = 18.sp,
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .padding(start = 8.dp)
                                    .size(40.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(colors.brand)
                                    .clickable { viewModel.addChild() },
                            )
                        }
                    }
                }
            }

            // 操作（存模板/删除）
            if (state.taskId > 0) {
                // Saving as a template only calls the caller's onSaveTemplate. This screen passes
                // no task data with it.
                Text(
                    "存为模板",
                    color = colors.brand,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.bgCard)
                        .clickable { onSaveTemplate() }
                        .padding(vertical = 14.dp),
                )
            }
            // Deleting is offered only for saved tasks. The tap opens a confirmation first instead
            // of deleting at once.
            if (state.taskId > 0) {
                Text(
                    "删除任务",
                    color = colors.danger,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.bgCard)
                        .clickable { showDeleteConfirm = true }
                        .padding(vertical = 14.dp),
                )
            }
        }
    }

    // —— 日期选择器 ——
    if (showDatePicker) {
        // The picker works in UTC days, so the local zone offset is added to the due time before
        // it is shown. For example, in UTC+8, 02:00 local on day D is 18:00 UTC on D−1. Adding 8
        // hours gives 02:00 UTC on D, so the picker highlights D.
        val dateState = rememberDatePickerState(
            initialSelectedDateMillis = (if (state.dueAt > 0) state.dueAt else System.currentTimeMillis())
                .let { it + TimeZone.getDefault().getOffset(it) },
        )
        // A dismiss or cancel only closes the dialog. A null selection on confirm also leaves
        // dueAt unchanged.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    dateState.selectedDateMillis?.let { millis ->
                        // Material 返回 UTC 0 点，+12h 保证落在所选自然日的中间，
                        // 无论时区（-12h~+12h 都不跨日）。
                        val day = Dates.startOfDay(millis + Dates.HALF_DAY_MS)
                        // 非全天时保留原时分。
                        val dueAt = state.dueAt
                        // The time of day is carried over as an offset from the old day's start.
                        // For example, a due time of 14:30 adds 52,200,000 ms to the new day's
                        // start.
                        if (!state.isAllDay && dueAt > 0) {
                            val dueDayStart = Dates.startOfDay(dueAt)
                            viewModel.setDueAt(day + (dueAt - dueDayStart))
                        } else {
                            // An all-day task, or one with no earlier date, gets the bare start of
                            // the chosen day.
                            viewModel.setDueAt(day)
                        }
                    }
                    showDatePicker = false
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) { Text("取消") }
            },
        ) { DatePicker(state = dateState) }
    }

    // —— 时间选择器 ——
    if (showTimePicker) {
        // The picker opens at the task's time or at 9:00 by default. The minute of the day is
        // split into hour and minute, so 870 becomes 14 and 30.
        val minutesOfDay = if (state.dueAt > 0) Dates.minuteOfDay(state.dueAt) else 9 * 60
        // Because is24Hour is true, the picker reports hours 0 to 23, which go straight to
        // Dates.dayAt.
        val timeState = rememberTimePickerState(
            initialHour = minutesOfDay / 60,
            initialMinute = minutesOfDay % 60,
            is24Hour = true,
        )
        // The time dialog uses AlertDialog with the TimePicker as its text, since only dates get a
        // DatePickerDialog here.
        AlertDialog(
            onDismissRequest = { showTimePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    if (state.dueAt > 0) {
                        // The picked hour and minute go to Dates.dayAt together with the current
                        // due time. Without a due date, the choice is thrown away.
                        viewModel.setDueAt(Dates.dayAt(state.dueAt, timeState.hour, timeState.minute))
                    }
                    showTimePicker = false
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showTimePicker = false }) { Text("取消") } },
            text = { TimePicker(state = timeState) },
        )
    }

    // —— 开始日期 ——
    if (showStartDatePicker) {
        // The start picker opens on the existing start, then on the due date, then on the current
        // time. Unlike the due picker, it adds no zone offset to that initial value.
        val base = if (state.startAt > 0) state.startAt else state.dueAt
        val startState = rememberDatePickerState(
            initialSelectedDateMillis = if (base > 0) base else System.currentTimeMillis(),
        )
        // The start day and start time are sent separately, through pickStartDay and
        // pickStartTime. The view model combines them.
        DatePickerDialog(
            onDismissRequest = { showStartDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    startState.selectedDateMillis?.let { viewModel.pickStartDay(it + Dates.HALF_DAY_MS) }
                    showStartDatePicker = false
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showStartDatePicker = false }) { Text("取消") } },
        ) { DatePicker(state = startState) }
    }

    // —— 开始时间 ——
    if (showStartTimePicker) {
        // The start time opens at the start's minute of the day, or at 9:00 (540 minutes) when no
        // start is set, split into hour and minute.
        val mod = if (state.startAt > 0) Dates.minuteOfDay(state.startAt) else 9 * 60
        val startTime = rememberTimePickerState(initialHour = mod / 60, initialMinute = mod % 60, is24Hour = true)
        // Confirming always calls pickStartTime, even when startAt is 0. The view model decides
        // what a time without a start day means.
        AlertDialog(
            onDismissRequest = { showStartTimePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.pickStartTime(startTime.hour, startTime.minute)
                    showStartTimePicker = false
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showStartTimePicker = false }) { Text("取消") } },
            text = { TimePicker(state = startTime) },
        )
    }

    // —— 循环结束日（until）——
    if (showUntilPicker) {
        // The until picker opens on the saved end date or on today, and is reached only from the
        // expanded repeat panel.
        val untilState = rememberDatePickerState(
            initialSelectedDateMillis = if (state.repUntil > 0) state.repUntil else System.currentTimeMillis(),
        )
        // Half a day is added to the picked UTC midnight before setUntil, in the same way as the
        // due and start pickers.
        DatePickerDialog(
            onDismissRequest = { showUntilPicker = false },
            confirmButton = {
                TextButton(onClick = {
                    untilState.selectedDateMillis?.let { viewModel.setUntil(it + Dates.HALF_DAY_MS) }
                    showUntilPicker = false
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showUntilPicker = false }) { Text("取消") } },
        ) { DatePicker(state = untilState) }
    }

    // —— 删除确认 ——
    if (showDeleteConfirm) {
        // The dialog flag is cleared before delete runs, so the dialog is gone even if delete
        // closes the screen through onClose.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = { Text("确认删除？") },
            text = { Text("该任务将被删除，且不可恢复。") },
            confirmButton = {
                TextButton(onClick = { showDeleteConfirm = false; viewModel.delete(onClose) }) {
                    // The confirm label uses the danger colour, matching the delete entry in the
                    // form.
                    Text("删除", color = colors.danger)
                }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { Text("取消") } },
        )
    }
}

/**
 * These values are the model's priorities 0 to 3, labelled by priorityLabel and coloured by
 * priorityColor.
 */
private val priorityValues = listOf(0, 1, 2, 3)
/**
 * A value of -1 means no reminder and 0 means at the due time. The others are minute offsets that
 * remindLabel shows with a plus sign, so 60 reads as +1h. Any value outside this list would be
 * labelled with its bare number, for example 45 as "45".
 */
private val remindValues = listOf(-1, 0, 5, 15, 30, 60)
/** 提醒标签。 */
private fun remindLabel(m: Int): String = when (m) {
    -1 -> "不提醒"; 0 -> "准时"; 5 -> "+5"; 15 -> "+15"; 30 -> "+30"; 60 -> "+1h"
    else -> m.toString()
}

// Repeat-rule chip row; chips are only enabled once the task has a due time.
@Composable
private fun RepeatChips(state: TaskEditUiState, onPick: (String) -> Unit) {
    // Each pair holds a visible label and a key. The key is passed to onPick and, except for
    // custom, to presetRule for comparison.
    val options = listOf("不重复" to "none", "每天" to "day", "每周" to "week", "每月" to "month", "每年" to "year", "自定义…" to "custom")
    // A preset chip is selected when its rule equals the current repeatRule, so the none chip
    // lights up when the rule equals presetRule("none").
    options.forEach { (label, key) ->
        // "custom" is shown as selected while the custom rule editor is expanded
        val selected = if (key == "custom") state.repeatExpanded else presetRule(key) == state.repeatRule
        // Disabled chips still show their selected colour, so an existing rule stays visible on a
        // task without a date.
        ChoiceChip(label, selected, OrdoTokens.colors.brand, state.dueAt > 0L) { onPick(key) }
    }
}

/**
 * These frequency codes are both the values compared with state.repFreq and the keys sent to
 * freqLabel. "w" is the code that brings up the weekday row.
 */
private val freqValues = listOf("d", "w", "m")

/**
 * Draws the custom repeat editor from the current state. Every control calls a view model setter
 * at once, and the apply button at the bottom calls applyRepeat. Frequency, interval, weekdays and
 * the end date are edited separately, and the weekday row appears only for the weekly frequency.
 * Opening the end-date picker is handed back to the caller through onPickUntil.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RepeatPanel(
    state: TaskEditUiState,
    viewModel: TaskEditViewModel,
    onPickUntil: () -> Unit,
) {
    // The panel reads OrdoTokens.colors once and uses it for every row below.
    val c = OrdoTokens.colors
    // The top padding separates the panel from the preset chips drawn just above it.
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        // Each chip's selected state compares state.repFreq with the code it stands for.
        SectionLabel("频率")
        // Exactly three frequency chips are drawn, one for each entry in freqValues.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping a chip sends its code, such as "m", to setRepFreq.
            freqValues.forEach { f ->
                ChoiceChip(freqLabel(f), state.repFreq == f, c.brand) { viewModel.setRepFreq(f) }
            }
        }
        // The interval row shows the current interval with minus and plus steppers.
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The label joins the interval with the unit label. For example, interval 2 with "w"
            // reads as "每 2" followed by freqLabel("w").
            Text("间隔 · 每 ${state.repInterval}${freqLabel(state.repFreq)}", color = c.textSecondary, fontSize = 12.sp)
            // The spacer pushes the steppers to the right edge of the row.
            Spacer(Modifier.weight(1f))
            // The steppers send −1 or +1 deltas. No lower bound is checked here, so any limit on
            // the interval comes from changeInterval.
            StepButton("−") { viewModel.changeInterval(-1) }
            // The number between the steppers sits in a 44 dp box so the row does not shift as
            // digits are added.
            Text(
                text = state.repInterval.toString(),
                modifier = Modifier.size(44.dp), color = c.textPrimary, fontSize = 14.sp, textAlign = TextAlign.Center,
            )
            // Plus sends a delta of 1 to changeInterval, matching the minus stepper.
            StepButton("+") { viewModel.changeInterval(1) }
        }
        // The weekday picker exists only for the weekly frequency, but repWeekdays is kept in
        // state whatever the frequency.
        if (state.repFreq == "w") {
            // Seven circles are drawn for the days numbered 1 to 7.
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                (1..7).forEach { d ->
                    val sel = d in state.repWeekdays
                    // Day numbers run from 1 to 7 and pick label d−1 from Dates.WEEK_DAYS. A tap
                    // toggles that number in repWeekdays through toggleWeekday.
                    Text(
                        text = Dates.WEEK_DAYS[d - 1],
                        modifier = Modifier
                            .padding(end = 6.dp)
                            .size(30.dp)
                            .clip(CircleShape)
                            .background(if (sel) c.brand else c.bgInput)
                            .clickable { viewModel.toggleWeekday(d) },
                        color = if (sel) Color.White else c.textSecondary,
                        fontSize = 12.sp, textAlign = TextAlign.Center,
                    )
                }
            }
        }
        // The end row pairs a summary label with a switch that turns an end date on or off.
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The label shows a date only when the switch is on and a date exists. A switch that
            // is on without a date still reads as never ending.
            Text(
                if (state.repUntilOn && state.repUntil > 0L) "结束 · 至 ${Dates.formatDate(state.repUntil)}" else "结束 · 永不",
                color = c.textSecondary, fontSize = 12.sp,
            )
            // The spacer pushes the switch to the right edge of the row.
            Spacer(Modifier.weight(1f))
            // The switch only calls setUntilOn. The date itself is chosen in the row below.
            Switch(checked = state.repUntilOn, onCheckedChange = { viewModel.setUntilOn(it) })
        }
        // The date row appears only while the end switch is on. Tapping it calls onPickUntil,
        // which opens the until dialog held by the screen.
        if (state.repUntilOn) {
            // The whole row is clickable, not just the date text.
            Row(Modifier.fillMaxWidth().padding(top = 10.dp).clickable { onPickUntil() }, verticalAlignment = Alignment.CenterVertically) {
                // This fixed caption sits on the left of the end-date row.
                Text("结束日期", color = c.textSecondary, fontSize = 12.sp)
                // The spacer pushes the date value and arrow to the right edge.
                Spacer(Modifier.weight(1f))
                // The value shows the end date when one is set and greyed picker text when none
                // is.
                Text(
                    text = if (state.repUntil > 0L) Dates.formatDate(state.repUntil) else "选择日期",
                    color = if (state.repUntil > 0L) c.textPrimary else c.textTertiary, fontSize = 13.sp,
                )
                // The arrow only marks the row as tappable. The click belongs to the whole row.
                Text("›", modifier = Modifier.padding(start = 6.dp), color = c.textTertiary, fontSize = 14.sp)
            }
        }
        // The edits above are sent to the view model as they happen. This button then calls
        // applyRepeat.
        Text(
            text = "应用",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(c.brand)
                .clickable { viewModel.applyRepeat() }
                .padding(vertical = 10.dp),
            color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center,
        )
    }
}

/**
 * Draws one round stepper button: a 30 dp circle whose whole area is clickable and calls onClick.
 */
@Composable
private fun StepButton(label: String, onClick: () -> Unit) {
    // Colours are read from OrdoTokens when the button is drawn, so it follows the same theme as
    // the rest of the form.
    val colors = OrdoTokens.colors
    // The label is a Text clipped to a circle, so the ripple from clickable stays round.
    Text(
        text = label,
        modifier = Modifier
            .size(30.dp)
            .clip(CircleShape)
            .background(colors.bgInput)
            .clickable { onClick() },
        color = colors.textPrimary,
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * Draws one subtask as a row: a check mark that toggles done, the title, and a cross that deletes.
 * Done subtasks get the success colour for the check mark and a greyed title.
 */
@Composable
private fun ChildRow(
    task: Task,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
) {
    // Colours are read once and shared by the three parts of the row.
    val colors = OrdoTokens.colors
    // The title takes all the space left between the check mark and the cross.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Only the check mark glyph is clickable for toggling. Tapping the title does nothing.
        Text(
            text = if (task.done) "✓" else "○",
            modifier = Modifier.clickable { onToggle() },
            color = if (task.done) colors.success else colors.textTertiary,
            fontSize = 18.sp,
        )
        // The title gets weight(1f), which pushes the delete cross to the right edge whatever the
        // text length.
        Text(
            text = task.title,
            modifier = Modifier.weight(1f).padding(start = 10.dp, end = 8.dp),
            color = if (task.done) colors.textTertiary else colors.textPrimary,
            fontSize = 14.sp,
        )
        // The cross calls onDelete straight away. No confirmation is shown for subtasks.
        Text(
            text = "✕",
            modifier = Modifier.clickable { onDelete() },
            color = colors.textTertiary,
            fontSize = 14.sp,
        )
    }
}

/**
 * Wraps each form section in a rounded card. The bottom padding comes before the clip, so it
 * becomes space between cards; the inner padding comes after the background, so it pads the
 * content inside the card.
 */
@Composable
private fun CardBox(content: @Composable ColumnScope.() -> Unit) {
    // The content lambda runs in a ColumnScope, so callers can use column modifiers such as
    // weight.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(OrdoTokens.colors.bgCard)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * Draws a section heading in the secondary colour. Its 10 dp bottom padding is matched by the
 * counters drawn next to it, so both sit on the same line.
 */
@Composable
internal fun SectionLabel(label: String) {
    // The padding is part of the label, so every section gets the same gap below its heading.
    Text(
        text = label,
        modifier = Modifier.padding(bottom = 10.dp),
        color = OrdoTokens.colors.textSecondary,
        fontSize = 13.sp,
    )
}

/**
 * Draws a label on the left and a value with an arrow on the right. When enabled is false, clicks
 * are ignored but the row still draws. Callers grey it out by passing a tertiary accentColor.
 */
@Composable
private fun SelectRow(label: String, value: String, accentColor: Color, enabled: Boolean, onClick: () -> Unit) {
    // Only the label and arrow use fixed colours. The value uses accentColor.
    val colors = OrdoTokens.colors
    // The padding is applied after clickable, so the whole 12 dp band reacts to taps.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label always uses the primary text colour, even when the row is disabled.
        Text(label, color = colors.textPrimary, fontSize = 15.sp)
        // The spacer pushes the value and arrow to the right edge.
        Spacer(Modifier.weight(1f))
        // The value's colour comes entirely from the caller, and that is how disabled rows look
        // greyed.
        Text(value, color = accentColor, fontSize = 14.sp)
        // The arrow is drawn whether or not the row is enabled.
        Text("›", color = colors.textTertiary, fontSize = 16.sp, modifier = Modifier.padding(start = 8.dp))
    }
}

/**
 * Draws a label with a Material Switch. The switch alone handles taps, and the checked state comes
 * fully from the caller.
 */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Colours are read from the theme for the label.
    val colors = OrdoTokens.colors
    // The vertical padding here is smaller than in SelectRow because the switch adds its own
    // height.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The label uses the primary text colour.
        Text(label, color = colors.textPrimary, fontSize = 15.sp)
        // The spacer pushes the switch to the right edge of the row.
        Spacer(Modifier.weight(1f))
        // The switch shows the checked value it is given and reports changes through
        // onCheckedChange.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Draws a pill-shaped choice. The clip comes before the background and clickable, so both the fill
 * and the ripple are rounded. The padding comes after clickable, so the whole pill is the touch
 * target. Selected chips get selectedColor with white text, and others get the input background.
 */
@Composable
private fun ChoiceChip(label: String, selected: Boolean, selectedColor: Color, enabled: Boolean = true, onClick: () -> Unit) {
    // The unselected background and text colours come from the theme.
    val colors = OrdoTokens.colors
    // The chip is a Text, not a button, so its look rests fully on these modifiers.
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) selectedColor else colors.bgInput)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (selected) androidx.compose.ui.graphics.Color.White else colors.textSecondary,
        fontSize = 13.sp,
    )
}
