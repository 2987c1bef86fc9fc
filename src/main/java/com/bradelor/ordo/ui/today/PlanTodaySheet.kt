/*
 * Builds the "plan today" UI: a tappable entry bar and a modal bottom sheet that shows one task at
 * a time with a row of action buttons. The composables keep no state of their own. The caller
 * passes the current task, remaining count, busy flag, clock and display names, and gets the
 * chosen PlanAction back through onPick. A null task switches the sheet to its done panel. The ✕
 * in the header, the done panel's close button and the sheet's own dismiss request all call the
 * same onDismiss.
 */
package com.bradelor.ordo.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.PLAN_ACTION_ORDER
import com.bradelor.ordo.core.PlanAction
import com.bradelor.ordo.core.PlanBucket
import com.bradelor.ordo.core.PlanToday
import com.bradelor.ordo.core.planBucketLabel
import com.bradelor.ordo.core.planEntryText
import com.bradelor.ordo.core.planHeaderText
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.priorityLabel
import com.bradelor.ordo.ui.theme.OrdoTokens
import com.bradelor.ordo.ui.theme.priorityColor

/**
 * Shared by the entry bar card; ACTION_SHAPE is shared by the action buttons and the done panel's
 * close button.
 */
private val CARD_SHAPE = RoundedCornerShape(10.dp)
private val ACTION_SHAPE = RoundedCornerShape(8.dp)

/**
 * For example, an 800dp-tall screen gives a 416dp sheet, while a 600dp screen gives 312dp, which
 * the 320dp minimum raises to 320dp.
 */
private const val SHEET_HEIGHT_RATIO = 0.52f

/** 「计划今天」入口条：显示剩余数提示，整条可点击。状态（剩余数）由调用方传入。 */
@Composable
fun PlanTodayEntry(remaining: Int, onClick: () -> Unit) {
    val c = OrdoTokens.colors
    // Modifier order matters here: the outer padding sits outside the card as a margin, clip comes
    // before background and clickable so the fill and ripple follow the rounded shape, and the
    // inner padding comes last so the whole card, padding included, is the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp)
            .clip(CARD_SHAPE)
            .background(c.brandLight)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) takes all width left over after the chevron, so a long hint is cut to one
        // line with an ellipsis instead of pushing the chevron off the row.
        Text(
            text = planEntryText(remaining),
            color = c.brand,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        Text("›", color = c.brand, fontSize = 16.sp)
    }
}

/**
 * The task argument picks the state: null shows the done panel, non-null shows the card and
 * actions. remaining feeds only the header text. busy disables every action button. now is used
 * both to bucket the task and to format its time.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlanTodaySheet(
    task: Task?,
    remaining: Int,
    busy: Boolean,
    now: Long,
    tagNames: List<String>,
    categoryName: String,
    onPick: (PlanAction) -> Unit,
    onDismiss: () -> Unit
) {
    val c = OrdoTokens.colors
    // Derived from the current configuration, so the sheet height follows a change in screen
    // height, such as after rotation.
    val sheetHeight = (LocalConfiguration.current.screenHeightDp * SHEET_HEIGHT_RATIO).dp
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = c.bgPage) {
        // 固定高度（屏高的 SHEET_HEIGHT_RATIO，至少 320dp）：任务段和完成段占同一块，
        // 卡片 / 完成面板用 weight 吃余量。
        Column(modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 320.dp)
            .height(sheetHeight)
            .padding(bottom = 8.dp)) {
            // The header is shown in both states, so its ✕ is always available.
            SheetHeader(remaining, onDismiss)
            if (task == null) {
                // 完成段：「关闭」按钮与右上角 ✕ 走同一个 onDismiss。
                PlanDonePanel(onDismiss)
            } else {
                // The card fills the space left after the header and the button row, so the
                // buttons stay at the bottom of the fixed-height column.
                PlanTaskCard(task, now, tagNames, categoryName)
                // 全部动作平铺在一排，按钮等分宽度。
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, top = 8.dp, end = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Buttons appear in PLAN_ACTION_ORDER order, each with an equal share of the
                    // row. Each lambda captures its own action, so a tap reports exactly that
                    // PlanAction through onPick.
                    PLAN_ACTION_ORDER.forEach { action ->
                        // busy 时整组禁用；LATER 用次要配色。
                        PlanActionButton(action.label, primary = action != PlanAction.LATER,
                            enabled = !busy, Modifier.weight(1f)) { onPick(action) }
                    }
                }
            }
        }
    }
}

/**
 * Header row: a title, a subtitle from planHeaderText(remaining), and a close box. The weighted
 * column pushes the ✕ to the end of the row.
 */
@Composable
private fun SheetHeader(remaining: Int, onDismiss: () -> Unit) {
    val c = OrdoTokens.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text("计划今天", color = c.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(planHeaderText(remaining), color = c.textTertiary, fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp))
        }
        // clip before clickable keeps the press ripple rounded; the padding after clickable
        // enlarges the touch area around the glyph.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onDismiss)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart
        ) { Text("✕", color = c.textSecondary, fontSize = 16.sp) }
    }
}

/**
 * Declared on ColumnScope so it can use weight(1f) to fill the height left under the header, which
 * lets Arrangement.Center put the message in the middle of the sheet.
 */
@Composable
private fun ColumnScope.PlanDonePanel(onDismiss: () -> Unit) {
    val c = OrdoTokens.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("都安排好了", color = c.textPrimary, fontSize = 18.sp,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text("今天要做的都已经排好了", color = c.textTertiary, fontSize = 13.sp,
            textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp))
        Button(
            onClick = onDismiss,
            modifier = Modifier.padding(top = 20.dp).height(40.dp),
            shape = ACTION_SHAPE,
            colors = ButtonDefaults.buttonColors(
                containerColor = c.brand,
                contentColor = Color.White
            )
        ) { Text("关闭", fontSize = 14.sp) }
    }
}

/**
 * Declared on ColumnScope for the same weight use as the done panel. The task's bucket is computed
 * from now on every recomposition.
 */
@Composable
private fun ColumnScope.PlanTaskCard(task: Task, now: Long, tagNames: List<String>, categoryName: String) {
    val c = OrdoTokens.colors
    val priColor = priorityColor(task.priority)
    val bucket = PlanToday.bucketOf(task, now)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .padding(start = 16.dp, top = 4.dp, end = 16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A thin vertical bar in the priority colour, next to the priority label in the same
            // colour.
            Box(modifier = Modifier
                .width(3.dp)
                .height(18.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(priColor))
            Text(priorityLabel(task.priority), color = priColor, fontSize = 12.sp,
                modifier = Modifier.padding(start = 6.dp))
            // Only the OVERDUE bucket draws a badge; any other bucket adds nothing to this row.
            if (bucket == PlanBucket.OVERDUE) {
                // 逾期单独亮一枚小徽章。
                Text(planBucketLabel(PlanBucket.OVERDUE),
                    color = c.danger, fontSize = 11.sp,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(c.bgInput)
                        .padding(horizontal = 8.dp, vertical = 2.dp))
            }
            // The spacer takes the free width, so the time text sits at the right end of the row.
            Spacer(Modifier.weight(1f))
            // A dueAt greater than 0 counts as dated and is formatted relative to now; 0 or a
            // negative value shows the UNDATED bucket label instead.
            Text(
                if (task.dueAt > 0) Dates.formatTaskTime(task, now) else planBucketLabel(PlanBucket.UNDATED),
                color = c.textTertiary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        // Long titles are limited to two lines and end with an ellipsis.
        Text(task.title, color = c.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 12.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An empty category name hides the chip entirely.
            if (categoryName.isNotEmpty()) {
                Text(categoryName, color = c.textSecondary, fontSize = 11.sp, maxLines = 1,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(c.bgInput)
                        .padding(horizontal = 8.dp, vertical = 2.dp))
            }
            if (tagNames.isNotEmpty()) {
                // Each tag gets a "#" prefix and tags are joined by spaces, e.g. ["work", "home"]
                // becomes "#work #home" in a single chip that is cut with an ellipsis.
                Text(tagNames.joinToString(" ") { "#$it" }, color = c.brand, fontSize = 11.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(c.brandLight)
                        .padding(horizontal = 8.dp, vertical = 2.dp))
            }
        }
    }
}

/** 动作按钮：primary 用品牌色填充，其余用输入底色；高度 44dp，文字 14sp 单行，
 *  水平内边距压到 2dp。 */
@Composable
private fun PlanActionButton(
    label: String, primary: Boolean, enabled: Boolean,
    modifier: Modifier = Modifier, onClick: () -> Unit
) {
    val c = OrdoTokens.colors
    // Only the enabled colours are set, so the disabled look while busy comes from the
    // ButtonDefaults defaults.
    val buttonColors = ButtonDefaults.buttonColors(
        containerColor = if (primary) c.brand else c.bgInput,
        contentColor = if (primary) Color.White else c.textSecondary
    )
    // The small padding leaves the label most of the width of a button that shares the row with
    // the other actions.
    Button(
        onClick = onClick, enabled = enabled, modifier = modifier.height(44.dp),
        shape = ACTION_SHAPE, colors = buttonColors,
        contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp)
    ) {
        // With one line and no overflow setting, a label too wide for its button is clipped rather
        // than wrapped.
        Text(label, fontSize = 14.sp, maxLines = 1)
    }
}
