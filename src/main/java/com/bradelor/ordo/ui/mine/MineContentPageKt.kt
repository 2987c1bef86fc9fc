/*
 * Builds the Mine "内容" sub-page, which holds two entry rows and a card for managing custom
 * categories, plus the reusable row, text-button and row-tail pieces it uses. MineContentPage
 * takes the category list read-only and reports every add, rename and delete through its
 * callbacks, so the list only changes when the caller passes a new one. Local state records the
 * add-field draft, which category is being renamed or deleted, and whether the subscription sheet
 * is open. The dialogs and the sheet are composed after the scrolling column and appear only while
 * their state is set.
 */
package com.bradelor.ordo.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.LocalTextStyle
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bradelor.ordo.model.CATEGORY_NAME_MAX_LEN
import com.bradelor.ordo.model.TaskCategory
import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.OrdoTokens
import com.bradelor.ordo.ui.theme.customCategoryColor

/** 「内容」二级页：倒计时与纪念日、ICS 订阅，以及自定义分类管理。 */
@Composable
fun MineContentPage(
    categories: List<TaskCategory>,
    onAddCategory: (String) -> Unit,
    onRenameCategory: (Long, String) -> Unit,
    onDeleteCategory: (Long) -> Unit,
    onOpenAnniversary: () -> Unit,
    onBack: () -> Unit,
) {
    val c = OrdoTokens.colors
    // Draft text for a new category, capped at 12 characters by the field and cleared after a
    // successful add.
    var newCategoryName by remember { mutableStateOf("") }
    // A non-null value opens the rename dialog for that category and null closes it, while
    // renameText holds the edit so nothing changes until it is confirmed.
    var renaming by remember { mutableStateOf<TaskCategory?>(null) }
    var renameText by remember { mutableStateOf("") }
    // A non-null value shows the delete confirmation for that category.
    var deleting by remember { mutableStateOf<TaskCategory?>(null) }
    // Toggled by the subscription entry row and reset by the sheet's dismiss.
    var subscriptionsOpen by remember { mutableStateOf(false) }

    // The whole page scrolls, so a long category list still leaves the add row reachable.
    Column(
        Modifier
            .fillMaxSize()
            .background(c.bgPage)
            .verticalScroll(rememberScrollState())
    ) {
        MineSubHead("内容", onBack = onBack)

        // ---- 内容子入口 ----
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(c.bgCard)
        ) {
            MineEntryRow("倒计时与纪念日", "生日 / 倒数日", onClick = onOpenAnniversary)
            HorizontalDivider(
                Modifier.padding(horizontal = 16.dp),
                color = c.divider,
            )
            // Unlike the anniversary row, this row calls no outside callback and only flips local
            // state, so SubscriptionSheet opens over this page.
            MineEntryRow("订阅日历", "ICS 订阅", onClick = { subscriptionsOpen = true })
        }

        // ---- 自定义分类 ----
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(c.bgCard)
        ) {
            Text(
                "自定义分类", color = c.textTertiary, fontSize = 12.sp,
                modifier = Modifier.padding(start = 16.dp, top = 12.dp)
            )
            Text(
                "颜色按新建顺序自动分配；任务可自选一个分类",
                color = c.textTertiary, fontSize = 11.sp,
                modifier = Modifier.padding(start = 16.dp, top = 2.dp)
            )
            // The empty hint appears only when there are no categories, and the add row below it
            // is still shown.
            if (categories.isEmpty()) {
                Text(
                    "还没有分类。新建后可在任务编辑页选择，任务行会显示对应色块",
                    color = c.textTertiary, fontSize = 13.sp,
                    modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp)
                )
            }
            // One row per category, in the order the caller supplies.
            categories.forEach { cat ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 12.dp, end = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(customCategoryColor(cat.color))
                    )
                    // weight(1f) fills the remaining width so both actions stay pinned at the end,
                    // and maxLines = 1 keeps long names from growing the row.
                    Text(
                        cat.name,
                        color = c.textPrimary,
                        fontSize = 15.sp,
                        maxLines = 1,
                        modifier = Modifier
                            .padding(start = 10.dp)
                            .weight(1f)
                    )
                    // The dialog opens prefilled with the current name, so for "阅读" the field
                    // starts as "阅读".
                    MineTextAction("改名", c.textSecondary) {
                        renaming = cat
                        renameText = cat.name
                    }
                    // This only records the target, and the deletion waits for the dialog's
                    // confirm button.
                    MineTextAction("删除", c.danger) {
                        deleting = cat
                    }
                }
            }
            HorizontalDivider(
                Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                color = c.divider,
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The take truncates pasted input as well, so a 15-character paste keeps its first
                // 12 characters.
                OutlinedTextField(
                    value = newCategoryName,
                    onValueChange = { newCategoryName = it.take(CATEGORY_NAME_MAX_LEN) },
                    placeholder = { Text("新建分类（如 阅读）", color = c.textTertiary, fontSize = 13.sp) },
                    singleLine = true,
                    textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                    modifier = Modifier.weight(1f)
                )
                // The button is enabled and uses the brand color only when the draft is non-blank,
                // so "   " leaves it disabled and tertiary, and the name is passed exactly as
                // typed, including any surrounding spaces.
                MineTextAction(
                    "添加",
                    if (newCategoryName.isBlank()) c.textTertiary else c.brand,
                    fontSize = 14,
                    enabled = newCategoryName.isNotBlank(),
                    modifier = Modifier.padding(start = 4.dp)
                ) {
                    // The callback must run before the reset, because the lambda reads
                    // newCategoryName when it runs, and clearing it first would send "".
                    onAddCategory(newCategoryName)
                    newCategoryName = ""
                }
            }
        }
    }

    // The sheet is composed outside the scrolling column, and its dismiss clears the flag so it
    // disappears.
    if (subscriptionsOpen) {
        SubscriptionSheet(onDismiss = { subscriptionsOpen = false })
    }

    // let binds the category, so the confirm action still has its id after renaming is set to
    // null.
    renaming?.let { target ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            confirmButton = {
                TextButton({
                    // Closing the dialog first still leaves target's id available, and renameText
                    // is sent as typed.
                    renaming = null
                    onRenameCategory(target.id, renameText)
                }) { Text("确定") }
            },
            dismissButton = { TextButton({ renaming = null }) { Text("取消") } },
            title = { Text("重命名分类") },
            text = {
                OutlinedTextField(
                    value = renameText,
                    onValueChange = { renameText = it.take(CATEGORY_NAME_MAX_LEN) },
                    placeholder = { Text("分类名") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        )
    }
    // Same pattern as the rename dialog: the bound target supplies both the name in the message
    // and the id to delete.
    deleting?.let { target ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton({
                    deleting = null
                    onDeleteCategory(target.id)
                }) { Text("删除", color = c.danger) }
            },
            dismissButton = { TextButton({ deleting = null }) { Text("取消") } },
            title = { Text("删除分类？") },
            text = {
                Text(
                    "「${target.name}」将被删除，该分类下的任务会回到「未分类」。",
                    color = c.textSecondary,
                    fontSize = 14.sp
                )
            }
        )
    }
}

/** 内容页子入口行：左标题 + 灰提示 + 尾箭头 `›`，整行可点击 */
@Composable
fun MineEntryRow(title: String, hint: String, onClick: () -> Unit) {
    val c = OrdoTokens.colors
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .heightIn(min = Dimens.touchRow)
            .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted text column takes the free width, which pushes the "›" to the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, color = c.textPrimary, fontSize = 15.sp)
            Text(
                hint, color = c.textTertiary, fontSize = 11.sp,
                modifier = Modifier.padding(top = 2.dp)
            )
        }
        Text("›", color = c.textTertiary, fontSize = 16.sp, modifier = Modifier.padding(start = 8.dp))
    }
}

/** 最小触达尺寸为 Dimens.touchRow 的文字按钮，启用时才可点击 */
@Composable
fun MineTextAction(
    label: String,
    color: Color,
    modifier: Modifier = Modifier,
    fontSize: Int = 12,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The minimum width and height enlarge the tap area around short labels such as "删除", and when
    // enabled is false taps are ignored while the label is still drawn in the given color.
    Box(
        modifier
            .heightIn(min = Dimens.touchRow)
            .widthIn(min = Dimens.touchRow)
            .clickable(enabled = enabled) { onClick() },
        contentAlignment = Alignment.Center
    ) {
        // fontSize is a plain Int converted to sp here, and the default of 12 gives 12.sp.
        Text(label, color = color, fontSize = fontSize.sp)
    }
}

/** 行尾「摘要 ›」 */
@Composable
fun MineRowTail(summary: String) {
    // No container wraps the three elements, so they are laid out by whatever Row the caller
    // places this in, normally at its end after a weighted title.
    val c = OrdoTokens.colors
    Text(summary, color = c.textTertiary, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
    // A 2.dp gap separates the summary from the arrow.
    Spacer(Modifier.size(2.dp))
    Text("›", color = c.textTertiary, fontSize = 16.sp)
}
