/*
 * Renders the form for creating or editing a countdown entry and its reminder. Every field shows a
 * value from AnnivUiState and passes user edits out through a callback, so the caller owns the
 * data and recomposes with new state. Only the visibility of the two dialogs and the date picker's
 * selection are kept locally. FormRow, CalendarChip and RemindChip are small layout pieces that
 * AnnivEditScreen places inside its scrolling column.
 */
package com.bradelor.ordo.ui.anniv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.core.ANNIV_CALENDAR_LUNAR
import com.bradelor.ordo.core.ANNIV_CALENDAR_SOLAR
import com.bradelor.ordo.core.ANNIV_LEAP_ON
import com.bradelor.ordo.core.ANNIV_REMIND_NONE
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.annivLunarHint
import com.bradelor.ordo.core.lunarLeapSelectable
import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.OrdoTokens
import java.util.TimeZone

/**
 * The list order is the order the chips appear in. The label branch in the loop picks by sign:
 * negative gives the off label, 0 gives same day, and any other value gives a day count, e.g. 7
 * becomes "7 天".
 */
private val remindValues = listOf(ANNIV_REMIND_NONE, 0, 1, 3, 7, 30)

/** The picked date as shown in the date row, e.g. "2026-09-25". */
private fun Long.formatDate(): String = Dates.formatDate(this)

/**
 * The screen is stateless about the entry itself. Title, date, calendar type, leap flag, repeat
 * and reminder are read from state on every recomposition and change only after the caller handles
 * the callback. The parameter state.editId > 0 marks an existing entry and decides both the header
 * title and whether delete is offered.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnnivEditScreen(
    state: AnnivUiState,
    onTitleChange: (String) -> Unit,
    onDateChange: (Long) -> Unit,
    onYearlyChange: (Boolean) -> Unit,
    onRemindDaysChange: (Int) -> Unit,
    onCalendarTypeChange: (Int) -> Unit,
    onLunarLeapChange: (Boolean) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    onDelete: () -> Unit,
) {
    val c = OrdoTokens.colors
    // Dialog visibility uses remember, not rememberSaveable, so an open dialog closes if the
    // activity is recreated.
    var showDatePicker by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }

    // The picker reads millis as a UTC date, so the local offset at state.date is added first.
    // Example at UTC+8: local midnight of Sept 25 is 16:00Z on Sept 24, and adding 8h gives 00:00Z
    // on Sept 25, so the 25th is highlighted. The initial value is used only when the state is
    // first created; later changes to state.date do not move it.
    val dateState = rememberDatePickerState(
        initialSelectedDateMillis = state.date + TimeZone.getDefault().getOffset(state.date),
    )

    Column(
        Modifier
            .fillMaxSize()
            .background(c.bgPage)
            .statusBarsPadding()
            .imePadding(),
    ) {
        // Header bar: cancel on the left, title centered by the two weighted spacers, save on the
        // right.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.md, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("取消", color = c.textSecondary, fontSize = 15.sp, modifier = Modifier.clickable { onCancel() })
            Spacer(Modifier.weight(1f))
            Text(
                if (state.editId > 0) "编辑倒计时" else "新建倒计时",
                color = c.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.weight(1f))
            // While state.saving is true the save text is greyed and its click is disabled, so
            // repeated taps cannot call onSave again until the flag clears.
            Text(
                "保存", fontSize = 15.sp,
                color = if (state.saving) c.textTertiary else c.brand,
                modifier = Modifier.clickable(enabled = !state.saving, onClick = onSave),
            )
        }

        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            // The counter shows the trimmed length, e.g. "  abc " shows 3/30. The field does not
            // stop input at 30 characters.
            OutlinedTextField(
                value = state.title,
                onValueChange = onTitleChange,
                modifier = Modifier.fillMaxWidth().padding(horizontal = Dimens.md, vertical = 0.dp),
                placeholder = { Text("倒计时名称", color = c.textTertiary, fontSize = 15.sp) },
                supportingText = {
                    Text("${state.title.trim().length}/30", color = c.textTertiary, fontSize = 12.sp)
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            )

            FormRow("日期") {
                // The whole width of the row is the tap target for opening the date dialog.
                Row(Modifier.fillMaxWidth().clickable { showDatePicker = true }, verticalAlignment = Alignment.CenterVertically) {
                    Text(state.date.formatDate(), color = c.brand, fontSize = 15.sp)
                }
            }

            FormRow("日期类型") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Solar is highlighted for any calendar type other than lunar, so exactly one
                    // chip is selected even for an unexpected value.
                    CalendarChip("公历", selected = state.calendarType != ANNIV_CALENDAR_LUNAR) { onCalendarTypeChange(ANNIV_CALENDAR_SOLAR) }
                    CalendarChip("农历", selected = state.calendarType == ANNIV_CALENDAR_LUNAR) { onCalendarTypeChange(ANNIV_CALENDAR_LUNAR) }
                }
            }

            // The hint is recomputed from the date and type on each recomposition. When it is
            // empty, no line is drawn.
            val hint = annivLunarHint(state.date, state.calendarType)
            if (hint.isNotEmpty()) {
                Text(
                    hint, fontSize = 12.sp, color = c.textSecondary,
                    modifier = Modifier.padding(start = Dimens.md, top = 2.dp, end = Dimens.md),
                )
            }

            // The leap row appears only in lunar mode. When lunarLeapSelectable is false, the
            // switch is disabled but still shows whether state.lunarLeap equals ANNIV_LEAP_ON.
            if (state.calendarType == ANNIV_CALENDAR_LUNAR) {
                val leapSelectable = lunarLeapSelectable(state.date)
                FormRow("闰月") {
                    Switch(
                        checked = state.lunarLeap == ANNIV_LEAP_ON,
                        onCheckedChange = onLunarLeapChange,
                        enabled = leapSelectable,
                    )
                }
                // The tip text is chosen by the same flag that enables the switch, so the two
                // always agree.
                val leapTip = if (leapSelectable)
                    "该农历年有同名闰月；打开后按闰月重复，关闭按平月。"
                else
                    "该农历年没有同名闰月，按平月计算。"
                Text(
                    leapTip, fontSize = 11.sp, color = c.textTertiary,
                    modifier = Modifier.padding(start = Dimens.md, end = Dimens.md, top = 0.dp, bottom = 2.dp),
                )
            }
            FormRow("每年重复") {
                Switch(checked = state.yearly, onCheckedChange = onYearlyChange)
            }

            // The content is empty, so only the label is drawn. The chips go in the separate row
            // below, because six of them would not fit beside the label.
            FormRow("提前提醒") {}
            Row(
                Modifier.fillMaxWidth().padding(horizontal = Dimens.md, vertical = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(Dimens.sm),
                verticalAlignment = Alignment.Top,
            ) {
                remindValues.forEach { v ->
                    val label = when {
                        v < 0 -> "关闭"
                        v == 0 -> "当天"
                        else -> "$v 天"
                    }
                    // A chip is selected by equality with state.remindDays. If the value is not in
                    // remindValues, no chip is highlighted.
                    RemindChip(label, selected = state.remindDays == v) { onRemindDaysChange(v) }
                }
            }

            Text(
                "提醒时刻固定为当天 09:00；提前量已过则降级到当天提醒。",
                fontSize = 12.sp, color = c.textTertiary,
                modifier = Modifier.padding(horizontal = Dimens.md, vertical = Dimens.sm),
            )

            // Delete appears only for an existing entry. Tapping it opens a confirmation dialog
            // and does not call onDelete directly.
            if (state.editId > 0) {
                Text(
                    "删除倒计时", fontSize = 15.sp, color = c.danger,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(Dimens.md)
                        .clip(RoundedCornerShape(Dimens.radiusButton))
                        .background(c.bgCard)
                        .clickable { showDeleteConfirm = true }
                        .padding(vertical = 14.dp),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }

    if (showDatePicker) {
        // Worked example of the confirm step: picking Sept 25 yields 00:00Z on the 25th, and
        // adding 12h gives 12:00Z. That is 20:00 on the 25th at UTC+8 and 07:00 on the 25th at
        // UTC−5. If nothing is selected (null), no date is sent, but the dialog still closes.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    // The picker answers UTC midnight; +12h lands inside the picked local day.
                    dateState.selectedDateMillis?.let { onDateChange(Dates.startOfDay(it + Dates.HALF_DAY_MS)) }
                    showDatePicker = false
                }) {
                    Text("确定", color = c.brand)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) {
                    Text("取消", color = c.textTertiary)
                }
            },
        ) {
            // dateState is created outside the dialog, so its selection survives the dialog
            // closing and reopening within this composition.
            DatePicker(state = dateState)
        }
    }

    if (showDeleteConfirm) {
        // Confirming hides the dialog before calling onDelete. Dismissing by either route only
        // clears the flag.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = { showDeleteConfirm = false; onDelete() }) {
                    Text("删除", color = c.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text("取消", color = c.textSecondary) }
            },
            title = { Text("删除", color = c.textPrimary, fontSize = 17.sp) },
            text = { Text("删除后提醒一并取消，确定删除？", color = c.textSecondary, fontSize = 14.sp) },
        )
    }
}

/**
 * Places the label at the start and pushes content to the end of the row through the weighted
 * spacer. The padding matches the other form rows.
 */
@Composable
private fun FormRow(
    label: String,
    content: @Composable () -> Unit,
) {
    val c = OrdoTokens.colors
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.md, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = c.textPrimary, fontSize = 15.sp)
        Spacer(Modifier.weight(1f))
        content()
    }
}

/**
 * The outer Box takes the click and enforces a minimum height of Dimens.touchRow. The inner pill
 * stays visually small while the tap target is taller.
 */
@Composable
private fun CalendarChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = OrdoTokens.colors
    Box(
        Modifier
            .heightIn(min = Dimens.touchRow)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            modifier = Modifier
                .clip(RoundedCornerShape(Dimens.radiusChip))
                .background(if (selected) c.brand else c.bgInput)
                .padding(horizontal = 12.dp, vertical = 5.dp),
            color = if (selected) Color.White else c.textSecondary,
            fontSize = 13.sp,
        )
    }
}

/**
 * The clickable is placed after clip and background but before padding. This keeps the ripple
 * inside the rounded pill, and the padding counts as part of the tap area.
 */
@Composable
private fun RemindChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = OrdoTokens.colors
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(Dimens.radiusChip))
            .background(if (selected) c.brandLight else c.bgCard)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) c.brand else c.textSecondary,
        fontSize = 13.sp,
    )
}
