/*
 * Renders the create/edit form for one habit, built entirely from the view model's state and
 * sending every edit back through its setters instead of holding form values locally. The form has
 * cards for name, frequency (with weekday picks), colour, and reminder/archive settings. Below
 * them are save, cancel and, for an existing habit, delete buttons. Only two flags live in the
 * screen itself: whether the time-picker dialog and the delete-confirmation dialog are open. The
 * private composables below are the styled building blocks the form is assembled from.
 */
package com.bradelor.ordo.ui.habit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.HABIT_COLORS
import com.bradelor.ordo.ui.theme.OrdoTokens
import com.bradelor.ordo.ui.theme.habitColor

private val colorDotSize = 22.dp
private val weekdayDotSize = 32.dp
private val fieldHeight = 44.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HabitEditScreen(viewModel: HabitViewModel, modifier: Modifier = Modifier) {
    // Collection pauses while the lifecycle is below STARTED, so the form only recomposes from
    // view-model updates while visible.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val colors = OrdoTokens.colors
    // Plain remember, not rememberSaveable, so an open dialog closes if the composition is
    // recreated.
    var showTimePicker by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }

    // Scroll plus imePadding keeps lower fields reachable when the keyboard covers part of the
    // screen.
    Column(
        modifier.fillMaxWidth().verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
    ) {
        FormCard {
            Text("名称", color = colors.textPrimary, fontSize = 15.sp)
            OutlinedTextField(
                value = state.editName,
                onValueChange = viewModel::setName,
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                placeholder = { Text("例如：早起", color = colors.textTertiary) },
                singleLine = true,
            )
            Text(
                "最多 30 个字",
                color = colors.textTertiary,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }

        FormCard {
            Text("频率", color = colors.textPrimary, fontSize = 15.sp)
            // Frequency kind: "d" = daily, "w" = weekly on selected weekdays
            Row(Modifier.fillMaxWidth().padding(top = 12.dp)) {
                // Daily shows as active for any kind other than "w", so an unexpected value still
                // highlights one chip.
                FreqChip("每天", state.editFreqKind != "w", onClick = { viewModel.setFreqKind("d") })
                FreqChip("每周", state.editFreqKind == "w", onClick = {
                    viewModel.setFreqKind("w")
                }, modifier = Modifier.padding(start = 8.dp))
            }
            // The weekday row appears only in weekly mode, but editWeekdays is not cleared when
            // switching back to daily.
            if (state.editFreqKind == "w") {
                Row(Modifier.fillMaxWidth().padding(top = 12.dp)) {
                    (1..7).forEach { d -> WeekdayDot(d, d in state.editWeekdays, onClick = { viewModel.toggleWeekday(d) }) }
                }
            }
        }

        FormCard {
            Text("颜色", color = colors.textPrimary, fontSize = 15.sp)
            Row(Modifier.fillMaxWidth().padding(top = 12.dp)) {
                // A dot is outlined only when editColor equals its key exactly; an unknown key
                // leaves none outlined.
                HABIT_COLORS.forEach { c -> HabitColorDot(c, state.editColor == c) { viewModel.setColor(c) } }
            }
        }

        FormCard {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("提醒", color = colors.textPrimary, fontSize = 15.sp)
                Spacer(Modifier.weight(1f))
                Switch(checked = state.editRemindOn, onCheckedChange = viewModel::setRemindOn)
            }
            // The time row is clickable only while reminders are on, so the picker cannot open
            // otherwise.
            if (state.editRemindOn) {
                Row(
                    Modifier.fillMaxWidth().padding(top = 12.dp).clickable { showTimePicker = true },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("提醒时刻", color = colors.textPrimary, fontSize = 14.sp)
                    Spacer(Modifier.weight(1f))
                    Text(remindText(state.editRemindMinutes), color = colors.brand, fontSize = 14.sp)
                    Text("›", color = colors.textTertiary, fontSize = 16.sp, modifier = Modifier.padding(start = 8.dp))
                }
            }
            // Both warnings are shown only when reminders are on, and they can appear together.
            if (state.editRemindOn && state.notifyBlocked) {
                WarnLine("请在系统设置开启通知，否则提醒不会弹出")
            }
            // The warning starts at remindCount of 10 and stays at any higher count.
            if (state.editRemindOn && state.remindCount >= 10) {
                WarnLine("提醒已达上限（10 个），本条可能暂不提醒")
            }
            // The archive switch, like the delete button below, appears only when editId is
            // positive.
            if (state.editId > 0L) {
                Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("已归档", color = colors.textPrimary, fontSize = 14.sp)
                    Spacer(Modifier.weight(1f))
                    Switch(checked = state.editArchived, onCheckedChange = viewModel::setArchived)
                }
            }
        }

        // While busy, the save button turns grey and ignores taps, which blocks repeat saves
        // during a pending save.
        FormActionButton("保存", if (state.busy) colors.textTertiary else colors.brand, Color.White, enabled = !state.busy, onClick = { viewModel.save() })
        FormActionButton("取消", colors.bgInput, colors.textSecondary, enabled = true, onClick = {
            viewModel.closeEdit()
        }, modifier = Modifier.padding(top = 10.dp))
        if (state.editId > 0L) {
            FormActionButton("删除日课", colors.bgCard, colors.danger, enabled = true, onClick = {
                showDeleteConfirm = true
            }, modifier = Modifier.padding(top = 10.dp))
        }
    }

    // The stored value is minutes since midnight: 450 splits into hour 7 and minute 30, and
    // confirming turns it back into 7 * 60 + 30 = 450.
    if (showTimePicker) {
        // The picker state is remembered, so its initial hour and minute are read only when the
        // dialog opens. Cancel or dismiss throws the picked time away.
        val timeState = rememberTimePickerState(
            initialHour = state.editRemindMinutes / 60,
            initialMinute = state.editRemindMinutes % 60,
            is24Hour = true,
        )
        AlertDialog(
            onDismissRequest = { showTimePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.setRemindMinutes(timeState.hour * 60 + timeState.minute)
                    showTimePicker = false
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showTimePicker = false }) { Text("取消") }
            },
            text = { TimePicker(state = timeState) },
        )
    }

    // The dialog flag is cleared before deleteEditing runs, so the dialog closes whatever the
    // deletion then does.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = { Text("删除日课") },
            text = { Text("确定删除这个日课吗？") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    viewModel.deleteEditing()
                }) { Text("删除", color = colors.danger) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text("取消") }
            },
        )
    }
}

/**
 * Modifier order matters here: the bottom padding comes before the clip, so it becomes a gap
 * between cards. The last padding insets the content inside the coloured rounded card.
 */
@Composable
private fun FormCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(OrdoTokens.colors.bgCard)
            .padding(16.dp),
        content = content,
    )
}

/**
 * The 999.dp radius is far larger than the chip, which clamps the corners into a full pill. The
 * padding sits after clickable, so the whole chip responds to taps.
 */
@Composable
private fun FreqChip(label: String, active: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = OrdoTokens.colors
    Text(
        label,
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (active) colors.brand else colors.bgInput)
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 6.dp),
        color = if (active) Color.White else colors.textSecondary,
        fontSize = 13.sp,
    )
}

/**
 * The end padding comes before size, so it adds spacing between dots without shrinking the 32.dp
 * circle.
 */
@Composable
private fun WeekdayDot(d: Int, active: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = OrdoTokens.colors
    Box(
        modifier
            .padding(end = 6.dp)
            .size(weekdayDotSize)
            .clip(CircleShape)
            .background(if (active) colors.brand else colors.bgInput)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) { Text(Dates.WEEK_DAYS[d - 1], color = if (active) Color.White else colors.textPrimary, fontSize = 13.sp) }
}

/**
 * An inactive dot still gets a transparent 2.dp border so every dot keeps the same size. The inner
 * 2.dp padding starts the colour fill at the border's inner edge, and since clickable follows it,
 * only the inner 18.dp circle takes taps.
 */
@Composable
private fun HabitColorDot(colorKey: String, active: Boolean, onClick: () -> Unit) {
    val colors = OrdoTokens.colors
    val border = if (active) colors.textPrimary else Color.Transparent
    Box(
        Modifier
            .padding(end = 12.dp)
            .size(colorDotSize)
            .border(2.dp, border, CircleShape)
            .padding(2.dp)
            .clip(CircleShape)
            .background(habitColor(colorKey))
            .clickable { onClick() },
    )
}

@Composable
private fun WarnLine(text: String) {
    Text(text, color = OrdoTokens.colors.warning, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
}

/**
 * The caller supplies the colours. Disabling goes through clickable(enabled), so a disabled button
 * ignores taps but only looks different if the caller passes other colours.
 */
@Composable
private fun FormActionButton(
    label: String,
    container: Color,
    content: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier
            .fillMaxWidth()
            .height(fieldHeight)
            .clip(RoundedCornerShape(8.dp))
            .background(container)
            .clickable(enabled = enabled) { onClick() },
        contentAlignment = Alignment.Center,
    ) { Text(label, color = content, fontSize = 15.sp, textAlign = TextAlign.Center) }
}
