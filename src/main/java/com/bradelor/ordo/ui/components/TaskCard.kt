/*
 * Draws one task row of a list, plus helpers for the row's list key and its subtask progress
 * label. TaskCard picks the path: in select mode it draws only the body with a selection circle;
 * otherwise it wraps the body in a swipe box, a long-press menu and an inline title editor. The
 * editing flag lives in TaskCard and flows down, so swiping, row clicks and the double-tap gesture
 * all switch off while a title is being edited. A swipe runs the action that UiPrefs maps to its
 * direction, then the swipe state is reset so the card snaps back.
 */
package com.bradelor.ordo.ui.components

import android.content.Context
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.RESCHEDULE_ORDER
import com.bradelor.ordo.core.RescheduleKind
import com.bradelor.ordo.core.SwipeAction
import com.bradelor.ordo.core.TitleCommit
import com.bradelor.ordo.core.decideTitleCommit
import com.bradelor.ordo.core.UiPrefs
import com.bradelor.ordo.model.ChildStat
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.TaskCategory
import com.bradelor.ordo.model.isOverdue
import com.bradelor.ordo.ui.common.LocalUiPrefs
import com.bradelor.ordo.ui.common.TaskMenuChoice
import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.Motion
import com.bradelor.ordo.ui.theme.OrdoTokens
import com.bradelor.ordo.ui.theme.customCategoryColor
import com.bradelor.ordo.ui.theme.priorityColor

// 列表项 key：id 相同但完成状态、优先级、截止时间或 tick 变化时 key 也不同
fun taskKey(task: Task, tick: Int): String =
    "${task.id}_${task.done}_${task.priority}_${task.dueAt}_$tick"

/** 子任务完成进度文案（done/total）；无子任务返回空串 */
fun childProgressText(stats: List<ChildStat>, parentId: Long): String {
    // Takes the first stat whose parentId matches; a parent with no stat gives "", which the body
    // treats as "no subtasks" through its isNotEmpty check. For example, done=2 and total=5 gives
    // "2/5".
    val s = stats.find { it.parentId == parentId } ?: return ""
    return "${s.done}/${s.total}"
}

/**
 * 48 × 60 × 60 × 1000 = 172,800,000 ms, the time-to-due limit under which the body shows a
 * remaining-time chip.
 */
private const val REMAIN_WINDOW_MS = 48L * 60 * 60 * 1000

/**
 * A done card starts its check mark at 0.7 scale and springs to 1, giving a one-time pop.
 */
private const val CHECK_SCALE_POP_FROM = 0.7f
private const val CHECK_SCALE_REST = 1f
/**
 * The select-mode circle is 20dp, slightly smaller than the 22dp completion circle it replaces.
 */
private val SELECT_CIRCLE_SIZE = 20.dp

@Composable
fun TaskCard(
    task: Task,
    now: Long,
    tick: Int,
    repeatLabel: String,
    childProgress: String,
    tagNames: List<String>,
    onToggle: (Long) -> Unit,
    onOpen: (Long) -> Unit,
    onDelete: (Long) -> Unit,
    category: TaskCategory? = null,
    onMenuChoice: (Long, TaskMenuChoice) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
    selectMode: Boolean = false,
    selected: Boolean = false,
    onSelect: (Long) -> Unit = {},
    onEnterSelect: (() -> Unit)? = null,
    onComplete: (Long) -> Unit = onToggle,
    onReschedule: (Long) -> Unit = { onMenuChoice(it, TaskMenuChoice.Preset(RescheduleKind.TOMORROW)) },
    onRename: ((Long, String) -> Unit)? = null
) {
    // Keyed by task.id, so a different task in the same slot starts with the editor closed.
    // Entering select mode clears the flag, so the editor does not reopen when select mode ends.
    val editing = remember(task.id) { mutableStateOf(false) }
    LaunchedEffect(selectMode) { if (selectMode) editing.value = false }
    if (selectMode) {
        // Select mode gets no swipe box, no long-press menu and no rename: onLongPress is null,
        // editing is false and onRename is null.
        TaskCardBody(task, now, onToggle, onOpen, repeatLabel, childProgress, tagNames, category, true, selected, onSelect,
            null, false, {}, null, modifier = modifier)
    } else {
        // Arguments are positional and must follow SwipeableTaskCard's parameter order exactly.
        SwipeableTaskCard(task, now, repeatLabel, childProgress, tagNames, onToggle, onOpen, onDelete,
            category, onMenuChoice, onEnterSelect, onComplete, onReschedule, onRename, editing.value, { editing.value = it }, modifier)
    }
}

@Composable
private fun SwipeableTaskCard(
    task: Task,
    now: Long,
    repeatLabel: String,
    childProgress: String,
    tagNames: List<String>,
    onToggle: (Long) -> Unit,
    onOpen: (Long) -> Unit,
    onDelete: (Long) -> Unit,
    category: TaskCategory?,
    onMenuChoice: (Long, TaskMenuChoice) -> Unit,
    onEnterSelect: (() -> Unit)?,
    onComplete: (Long) -> Unit,
    onReschedule: (Long) -> Unit,
    onRename: ((Long, String) -> Unit)?,
    editing: Boolean,
    onEditingChange: (Boolean) -> Unit,
    modifier: Modifier
) {
    val prefs = LocalUiPrefs.current
    val haptic = LocalHapticFeedback.current
    val dismissState = rememberSwipeToDismissBoxState()
    val menuOpen = remember { mutableStateOf(false) }
    // Runs again whenever currentValue changes, including after the reset below; the Settled check
    // makes that extra run a no-op. A StartToEnd swipe passes true to prefs.swipeAction, and the
    // opposite direction passes false.
    LaunchedEffect(dismissState.currentValue) {
        val dir = dismissState.currentValue
        if (dir == SwipeToDismissBoxValue.Settled) return@LaunchedEffect
        val action = prefs.swipeAction(dir == SwipeToDismissBoxValue.StartToEnd)
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        when (action) {
            // A swipe-to-complete on a task that is already done does nothing, so it cannot undo
            // completion the way the check area can.
            SwipeAction.COMPLETE -> if (!task.done) onComplete(task.id)
            SwipeAction.RESCHEDULE -> onReschedule(task.id)
            SwipeAction.DELETE -> onDelete(task.id)
        }
        // 动作执行后复位为 Settled
        dismissState.reset()
    }
    // The background reads dismissDirection while the drag is still in progress, so its colour and
    // label match the action the effect will run. gesturesEnabled is false while editing, so a
    // horizontal drag inside the text field cannot trigger an action.
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = {
            val startToEnd = dismissState.dismissDirection == SwipeToDismissBoxValue.StartToEnd
            DismissBackground(prefs.swipeAction(startToEnd), startToEnd)
        },
        gesturesEnabled = !editing,
        modifier = modifier.fillMaxWidth()
    ) {
        // The Box stacks the menu over the body, so the dropdown anchors at the card's top-start
        // corner.
        Box(contentAlignment = Alignment.TopStart) {
            TaskCardBody(task, now, onToggle, onOpen, repeatLabel, childProgress, tagNames, category,
                selectMode = false, selected = false, onSelect = {},
                onLongPress = { menuOpen.value = true },
                editing = editing, onEditingChange = onEditingChange, onRename = onRename)
            // The menu is closed before any action runs. Custom goes to onOpen instead of
            // onMenuChoice. The select-mode entry is wrapped only when onEnterSelect exists; a
            // null value leaves TaskMenu without that item.
            TaskMenu(menuOpen.value, { menuOpen.value = false },
                { choice -> menuOpen.value = false; if (choice == TaskMenuChoice.Custom) onOpen(task.id) else onMenuChoice(task.id, choice) },
                onEnterSelect = onEnterSelect?.let { { menuOpen.value = false; it() } })
        }
    }
}

/**
 * Shared by both modes. Select mode changes what a click does and which circle is drawn, and
 * editing swaps the title Text for the inline editor.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TaskCardBody(
    task: Task,
    now: Long,
    onToggle: (Long) -> Unit,
    onOpen: (Long) -> Unit,
    repeatLabel: String,
    childProgress: String,
    tagNames: List<String>,
    category: TaskCategory?,
    selectMode: Boolean,
    selected: Boolean,
    onSelect: (Long) -> Unit,
    onLongPress: (() -> Unit)?,
    editing: Boolean,
    onEditingChange: (Boolean) -> Unit,
    onRename: ((Long, String) -> Unit)?,
    modifier: Modifier = Modifier
) {
    val c = OrdoTokens.colors
    val cardShape = RoundedCornerShape(Dimens.radiusCard)
    val haptic = LocalHapticFeedback.current
    val context = LocalContext.current
    val prefs = LocalUiPrefs.current
    // 用户偏好或系统关闭动画时不做勾选弹起动画
    val animOff = prefs.reduceMotion || animatorDurationScale(context) <= 0f
    // This is remembered without a key, so the 0.7 start happens only when the card enters
    // composition already done and animations are on. The effect below then sets the target to 1
    // once, and the spring runs from 0.7 to 1.
    val checkScaleTarget = remember { mutableFloatStateOf(if (task.done && !animOff) CHECK_SCALE_POP_FROM else CHECK_SCALE_REST) }
    // With animation off, snap() makes any change to the target jump straight to the new value.
    val checkScale by animateFloatAsState(checkScaleTarget.floatValue, if (animOff) snap() else Motion.popSpec(), label = "task_check_pop")
    LaunchedEffect(Unit) { if (task.done && !animOff) checkScaleTarget.floatValue = CHECK_SCALE_REST }
    // shownTitle 持有显示文案：改名保存后立即更新，任务标题变化时同步
    val shownTitle = remember(task.id) { mutableStateOf(task.title) }
    val titleKey = task.title
    LaunchedEffect(titleKey) { shownTitle.value = task.title }
    // 可改名且非选择、非编辑状态时：单击打开、双击改名、长按菜单
    val renameGesture = if (onRename != null && !selectMode && !editing) {
        Modifier.pointerInput(task.id, titleKey) {
            detectTapGestures(
                onTap = { onOpen(task.id) },
                onDoubleTap = { onEditingChange(true) },
                onLongPress = { onLongPress?.let { haptic.performHapticFeedback(HapticFeedbackType.LongPress); it() } }
            )
        }
    } else Modifier
    // The combinedClickable is disabled while editing, so taps near the field do not open the
    // task. In select mode both a click and a long click toggle selection. Otherwise a long click
    // opens the menu with haptic feedback, but only if onLongPress is set.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .clip(cardShape)
            .background(if (selected) c.brandLight else c.bgCard)
            .border(Dimens.cardBorder, if (selected) c.brand else c.divider, cardShape)
            .combinedClickable(enabled = !editing, onClick = { if (selectMode) onSelect(task.id) else onOpen(task.id) },
                onLongClick = { if (selectMode) onSelect(task.id) else onLongPress?.let { haptic.performHapticFeedback(HapticFeedbackType.LongPress); it() } })
            .semantics { stateDescription = if (task.done) "已完成" else "未完成" }
            .padding(start = 2.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (selectMode) {
            Box(modifier = Modifier.size(Dimens.touchRow), contentAlignment = Alignment.Center) { SelectCircle(selected) }
        } else {
            // 仅勾选区承接完成切换
            Box(
                modifier = Modifier.size(Dimens.touchRow).clickable {
                    // Haptic feedback fires only when marking a task done, not when undoing it;
                    // onToggle runs in both cases.
                    if (!task.done) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onToggle(task.id)
                }.semantics { contentDescription = if (task.done) "已完成，点击取消完成" else "未完成，点击标记完成" },
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier.size(22.dp).scale(checkScale).clip(CircleShape)
                        .background(if (task.done) c.success else Color.Transparent)
                        .border(if (task.done) 0.dp else 1.5.dp, c.divider, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    if (task.done) Text("✓", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        val priColor = priorityColor(task.priority)
        // Priority 3 gets its colour at 40% alpha; every other priority uses the full colour.
        val stripe = if (task.priority == 3) priColor.copy(alpha = 0.4f) else priColor
        Box(modifier = Modifier.width(3.dp).height(32.dp).clip(RoundedCornerShape(2.dp)).background(stripe))

        Column(modifier = Modifier.weight(1f).padding(start = 10.dp).heightIn(min = Dimens.touchRow).then(renameGesture)) {
            if (editing) {
                // The editor starts from task.title, not shownTitle. Only a Save result from
                // decideTitleCommit updates shownTitle and calls onRename; any other result just
                // closes the editor.
                InlineTitleEditor(task.title,
                    onCommit = { raw ->
                        val commit = decideTitleCommit(task.title, raw)
                        if (commit is TitleCommit.Save) {
                            shownTitle.value = commit.title
                            onRename?.invoke(task.id, commit.title)
                        }
                        onEditingChange(false)
                    },
                    onCancel = { onEditingChange(false) })
            } else {
                Text(shownTitle.value, color = if (task.done) c.textTertiary else c.textPrimary, fontSize = 15.sp,
                    textDecoration = if (task.done) TextDecoration.LineThrough else TextDecoration.None, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(text = Dates.formatTaskTime(task, now), color = if (isOverdue(task, now)) c.danger else c.textTertiary, fontSize = 12.sp)
                // The chip needs a task that is not done and has dueAt > 0. A due time 30h away
                // gives 108,000,000 < 172,800,000, so the chip shows. A past due time gives a
                // negative gap, so it also shows, in the danger colour.
                if (!task.done && task.dueAt > 0L && (task.dueAt - now) < REMAIN_WINDOW_MS) {
                    Text(text = "⏳ ${Dates.remainText(task.dueAt, now)}", color = if (task.dueAt <= now) c.danger else c.textTertiary,
                        fontSize = 11.sp, modifier = Modifier.padding(start = 8.dp))
                }
                if (category != null) {
                    Row(modifier = Modifier.padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(customCategoryColor(category.color)))
                        Text(text = category.name, color = c.textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(start = 4.dp))
                    }
                }
                if (childProgress.isNotEmpty()) {
                    Text(text = "☑ $childProgress", color = c.textTertiary, fontSize = 11.sp, modifier = Modifier.padding(start = 8.dp))
                }
                if (repeatLabel.isNotEmpty()) {
                    Text(text = "↻ $repeatLabel", color = c.textTertiary, fontSize = 11.sp, modifier = Modifier.padding(start = 8.dp))
                }
            }
            // Tags sit in one Row that does not wrap. Each chip is cut to a single line with an
            // ellipsis, and chips that do not fit the width are clipped.
            if (tagNames.isNotEmpty()) {
                Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start) {
                    for (tag in tagNames) {
                        Text(text = "#$tag", color = c.brand, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(end = 6.dp).clip(RoundedCornerShape(999.dp)).background(c.brandLight)
                                .padding(horizontal = 8.dp, vertical = 2.dp))
                    }
                }
            }
            if (task.note.isNotEmpty()) {
                Text(text = task.note, color = c.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

// 卡片标题位就地编辑：Done、失焦保存，返回、Esc 取消，一次编辑只结算一次
@Composable
private fun InlineTitleEditor(initial: String, onCommit: (String) -> Unit, onCancel: () -> Unit) {
    val c = OrdoTokens.colors
    val focusRequester = remember { FocusRequester() }
    val field = remember { mutableStateOf(initial) }
    // onFocusChanged reports an unfocused state before requestFocus takes effect. Saving on focus
    // loss only after real focus keeps that first report from closing the editor at once.
    val hadFocus = remember { mutableStateOf(false) }
    // Saving or cancelling removes the editor, and the field then loses focus. This flag stops
    // that focus loss, or any second trigger, from settling again.
    val settled = remember { mutableStateOf(false) }
    // 多路同时触发时只有第一路生效
    fun settle(save: Boolean) {
        // Only the first of Done, focus loss, Back or Escape decides the outcome, whether save or
        // cancel.
        if (settled.value) return
        settled.value = true
        if (save) onCommit(field.value) else onCancel()
    }
    // Focus is requested once, when the editor enters composition, so the cursor is in the field
    // immediately.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // While the editor is shown, Back cancels the edit instead of leaving the screen.
    BackHandler { settle(false) }
    // The field is single-line. The IME Done action saves, losing focus after having had it saves,
    // and an Escape key-down cancels. Escape returns true to consume the key, and other keys
    // return false so they pass through to the field.
    BasicTextField(
        value = field.value, onValueChange = { field.value = it },
        singleLine = true,
        textStyle = TextStyle(color = c.textPrimary, fontSize = 15.sp),
        cursorBrush = SolidColor(c.brand),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { settle(true) }),
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Dimens.radiusButton)).background(c.bgInput)
            .padding(horizontal = 8.dp, vertical = 4.dp).focusRequester(focusRequester)
            .onFocusChanged { if (it.isFocused) hadFocus.value = true else if (hadFocus.value) settle(true) }
            .onPreviewKeyEvent { e -> if (e.key == Key.Escape && e.type == KeyEventType.KeyDown) { settle(false); true } else false }
    )
}

// 长按菜单：今天 / 明天 / 下周、自定义日期、清除日期，以及进入多选（onEnterSelect 非空时）
@Composable
private fun TaskMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onChoice: (TaskMenuChoice) -> Unit,
    onEnterSelect: (() -> Unit)? = null,
) {
    // Picking an item does not close the menu by itself; the caller's onChoice does that.
    // onDismiss handles outside taps.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // One preset item is built for each RescheduleKind, in RESCHEDULE_ORDER, labelled with its
        // kind.label.
        for (kind in RESCHEDULE_ORDER) {
            DropdownMenuItem(text = { Text(kind.label) }, onClick = { onChoice(TaskMenuChoice.Preset(kind)) })
        }
        DropdownMenuItem(text = { Text("自定义日期") }, onClick = { onChoice(TaskMenuChoice.Custom) })
        DropdownMenuItem(text = { Text("清除日期") }, onClick = { onChoice(TaskMenuChoice.Clear) })
        if (onEnterSelect != null) {
            DropdownMenuItem(text = { Text("多选") }, onClick = onEnterSelect)
        }
    }
}

@Composable
private fun SelectCircle(selected: Boolean) {
    // Matches the completion circle's fill-or-outline style, but uses the brand colour and
    // SELECT_CIRCLE_SIZE.
    val c = OrdoTokens.colors
    Box(
        modifier = Modifier.size(SELECT_CIRCLE_SIZE).clip(CircleShape)
            .background(if (selected) c.brand else Color.Transparent)
            .border(if (selected) 0.dp else 1.5.dp, c.divider, CircleShape),
        contentAlignment = Alignment.Center
    ) { if (selected) Text("✓", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
}

/**
 * Falls back to 1 if the global setting is missing or reading it throws a RuntimeException, so a
 * failed read leaves the check animation on.
 */
private fun animatorDurationScale(context: Context): Float =
    try { Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) }
    catch (_: RuntimeException) { 1f }

@Composable
internal fun DismissBackground(action: SwipeAction, alignStart: Boolean) {
    val c = OrdoTokens.colors
    val color = when (action) {
        SwipeAction.COMPLETE -> c.success
        SwipeAction.RESCHEDULE -> c.brand
        SwipeAction.DELETE -> c.danger
    }
    Box(
        modifier = Modifier.fillMaxSize().padding(bottom = 8.dp)
            .clip(RoundedCornerShape(Dimens.radiusCard)).background(color),
        contentAlignment = if (alignStart) Alignment.CenterStart else Alignment.CenterEnd
    ) { Text(action.label, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(start = 24.dp, end = 24.dp)) }
}
