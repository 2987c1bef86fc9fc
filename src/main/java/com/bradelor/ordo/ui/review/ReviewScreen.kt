/*
 * Draws the daily review page from the review view model's state and sends every tap back to that
 * view model. It reloads data on entry, shows each toast once and then consumes it, and closes the
 * page after consuming the finished flag. Under a centred top bar, a scrolling column holds three
 * cards: today's done tasks, unfinished tasks with move-to choices, and a selection of next-day
 * tasks. A submit button sits at the end of that column. The row composables below only render and
 * forward callbacks; none of them changes state itself.
 */
package com.bradelor.ordo.ui.review

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.reviewActionLabel
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.OrdoTokens

@Composable
fun ReviewScreen(onClose: () -> Unit = {}, viewModel: ReviewViewModel = viewModel()) {
    // Lifecycle-aware collection stops reading the state flow while the screen is not at least
    // started, and recomposes on each new state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val colors = OrdoTokens.colors
    val context = LocalContext.current

    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.reload() }

    // 一次性事件：吐司提示；完成后关闭页面
    LaunchedEffect(state.toast) {
        // The toast is shown and then consumed. Clearing it sets the key back to null, so a later
        // non-null message changes the key again and shows too.
        state.toast?.let { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            viewModel.consumeToast()
        }
    }
    LaunchedEffect(state.finished) {
        if (state.finished) {
            // The flag is reset before onClose, so this effect will not call onClose a second time
            // for the same finish.
            viewModel.consumeFinished()
            onClose()
        }
    }

    Column(Modifier.fillMaxSize().background(colors.bgPage).statusBarsPadding()) {
        // 顶栏
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Dimens.md, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The minimum height keeps the back tap target at least one touch row tall, even
            // though the label is small.
            Box(
                modifier = Modifier
                    .heightIn(min = Dimens.touchRow)
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                Text("‹ 返回", color = colors.textSecondary, fontSize = 15.sp)
            }
            // The two equal-weight spacers, with a transparent copy of the back label on the
            // right, balance the left label's width so the title sits in the true centre.
            Spacer(Modifier.weight(1f))
            Text("每日复盘", color = colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // 占位，让标题真正居中
            Text("‹ 返回", color = Color.Transparent, fontSize = 15.sp)
        }

        // weight(1f) lets this column take the remaining height under the top bar and scroll
        // within it. The submit button scrolls with the cards.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.md),
        ) {
            // The heading shows the review day's date, with a suffix added only when
            // state.reviewed is true.
            Text(
                "${Dates.formatDate(state.day)}${if (state.reviewed) " · 今日已复盘" else ""}",
                color = colors.textTertiary, fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 8.dp),
            )

            // ① 今天完成了什么
            ReviewCard("今天完成了什么") {
                // Tapping a done row does not ask for confirmation; the id goes straight to
                // uncheckDone.
                if (state.doneItems.isEmpty()) EmptyLine("今天还没有完成的事项")
                else {
                    // Tapping anywhere on a row passes that task's id to uncheckDone.
                    state.doneItems.forEach { t ->
                        DoneRow(t) { viewModel.uncheckDone(t.id) }
                    }
                }
            }

            // ② 没做完的
            ReviewCard("没做完的") {
                // state.moved maps a task id to the chosen action key. A task with no entry gets
                // "", which matches neither chip, so both show unselected.
                if (state.undoneItems.isEmpty()) EmptyLine("今天该做的都做完了")
                else state.undoneItems.forEach { t ->
                    UndoneRow(t, state.moved[t.id].orEmpty()) { a -> viewModel.toggleMove(t.id, a) }
                }
            }

            // ③ 明天三件事
            ReviewCard("明天三件事", "最多 3 条 · 落到明天 0 点") {
                // This card lists the same undoneItems as the card above and marks a row selected
                // when its id is in nextIds. The three-item limit in the subtitle is not checked
                // here; each tap only forwards the id to toggleNext.
                if (state.undoneItems.isEmpty()) EmptyLine("今天该做的都做完了")
                else state.undoneItems.forEach { t ->
                    NextRow(t, t.id in state.nextIds) { viewModel.toggleNext(t.id) }
                }
            }

            // 完成复盘
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp, bottom = 24.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (state.saving) colors.bgInput else colors.brand)
                    .clickable(enabled = !state.saving) { viewModel.submit() }
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                // While saving, the button turns grey and its clickable is disabled, so repeated
                // taps cannot call submit again.
                Text(
                    "完成复盘",
                    color = if (state.saving) colors.textTertiary else Color.White,
                    fontSize = 15.sp, fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

// 复盘卡片：标题 + 可选副标题 + 内容
@Composable
private fun ReviewCard(
    title: String, subtitle: String = "", content: @Composable ColumnScope.() -> Unit,
) {
    // The card's content lambda runs in ColumnScope, so rows are stacked under the title row in
    // the same padded column.
    val colors = OrdoTokens.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.bgCard)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // The subtitle and its 8dp gap are drawn only when a subtitle is non-empty; the first
            // two cards pass none.
            if (subtitle.isNotEmpty()) {
                Spacer(Modifier.width(8.dp))
                Text(subtitle, color = colors.textTertiary, fontSize = 11.sp)
            }
        }
        content()
    }
}

/**
 * Shared placeholder text with the same 8dp top gap as a row, so an empty card keeps a similar
 * spacing.
 */
@Composable
internal fun EmptyLine(text: String) {
    val colors = OrdoTokens.colors
    Text(text, color = colors.textTertiary, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
}

// 今天完成的一行：点整行触发 onClick
@Composable
internal fun DoneRow(task: Task, onClick: () -> Unit) {
    val colors = OrdoTokens.colors
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(top = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box is filled and bordered in the success colour, so every done row shows an
        // always-checked box.
        Box(
            modifier = Modifier
                .size(14.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(colors.success)
                .border(Dimens.cardBorder, colors.success, RoundedCornerShape(3.dp)),
        )
        Text(
            task.title, modifier = Modifier.weight(1f).padding(start = 8.dp),
            color = colors.textPrimary, fontSize = 14.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The time is formatted from doneAt, so the row shows when the task was completed, not
        // when it was due.
        Text(Dates.formatTime(task.doneAt), color = colors.textTertiary, fontSize = 11.sp)
    }
}

// 没做完的一行
@Composable
private fun UndoneRow(task: Task, chosen: String, onMove: (String) -> Unit) {
    val colors = OrdoTokens.colors
    // The title and due text share the weighted column, so long titles are cut with an ellipsis
    // instead of pushing the two chips off the row.
    Row(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                task.title, color = colors.textPrimary, fontSize = 14.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(dueText(task), color = colors.textTertiary, fontSize = 11.sp)
        }
        // The same literal key is used for the label, the selected test and the callback. For
        // example, chosen "week" highlights only the second chip, and tapping the first sends
        // "tomorrow".
        MoveChip(reviewActionLabel("tomorrow"), chosen == "tomorrow") { onMove("tomorrow") }
        Spacer(Modifier.width(6.dp))
        MoveChip(reviewActionLabel("week"), chosen == "week") { onMove("week") }
    }
}

/**
 * Selection only swaps colours (white on brand versus secondary text on the input colour). The
 * chip's size and padding stay the same, so rows do not shift when a choice changes.
 */
@Composable
private fun MoveChip(text: String, selected: Boolean, onClick: () -> Unit) {
    val colors = OrdoTokens.colors
    Text(
        text,
        color = if (selected) Color.White else colors.textSecondary,
        fontSize = 12.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(Dimens.radiusChip))
            .background(if (selected) colors.brand else colors.bgInput)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

// 明天三件事一行（勾选）
@Composable
private fun NextRow(task: Task, selected: Boolean, onToggle: () -> Unit) {
    val colors = OrdoTokens.colors
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(top = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The selected state fills the box and tints its border with the brand colour; unselected
        // leaves it transparent with a divider border.
        Box(
            modifier = Modifier
                .size(14.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(if (selected) colors.brand else Color.Transparent)
                .border(
                    Dimens.cardBorder,
                    if (selected) colors.brand else colors.divider,
                    RoundedCornerShape(3.dp)
                ),
        )
        Text(
            task.title, modifier = Modifier.weight(1f).padding(start = 8.dp),
            color = if (selected) colors.textPrimary else colors.textSecondary, fontSize = 14.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A dueAt of zero or less shows "无日期". An all-day task shows only its date, and any other task
 * shows the date, a space and the time of dueAt.
 */
private fun dueText(t: Task): String =
    if (t.dueAt <= 0) "无日期"
    else Dates.formatDate(t.dueAt) + if (t.isAllDay) "" else " ${Dates.formatTime(t.dueAt)}"
