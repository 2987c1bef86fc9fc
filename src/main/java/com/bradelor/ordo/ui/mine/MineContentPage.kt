/*
 * Renders a scrolling settings page with two card sections: entry rows that open the countdown
 * screen or the subscription sheet, and a list of custom categories with rename, delete and add
 * controls. All category changes leave through the caller's callbacks. The page itself only holds
 * UI state: the new-name draft, the rename buffer, and which category a dialog targets. Dialogs
 * and the sheet are driven by nullable or boolean state and are emitted after the scrolling
 * column. The smaller composables below are shared row and action building blocks for this page.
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
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradelor.ordo.model.TaskCategory
import com.bradelor.ordo.ui.theme.Dimens
import com.bradelor.ordo.ui.theme.OrdoTokens
import com.bradelor.ordo.ui.theme.customCategoryColor

/**
 * Full-page view for "内容": countdown/anniversary entry, ICS subscriptions,
 * and custom task categories.
 */
@Composable
fun MineContentPage(
    categories: List<TaskCategory>,
    onAddCategory: (String) -> Unit,
    onRenameCategory: (Long, String) -> Unit,
    onDeleteCategory: (Long) -> Unit,
    onOpenAnniversary: () -> Unit,
    onBack: () -> Unit,
) {
    val colors = OrdoTokens.colors
    // Holds the draft name for a new category, not a search query; the field caps it at 12
    // characters.
    var searchText by remember { mutableStateOf("") }
    // Doubles as the rename dialog's visibility flag: non-null shows the dialog for that category,
    // null hides it.
    var renaming by remember { mutableStateOf<TaskCategory?>(null) }
    // Separate edit buffer for the rename dialog, seeded from the category's name each time the
    // dialog opens.
    var renameText by remember { mutableStateOf("") }
    // Same pattern as renaming: non-null shows the delete confirmation for that category.
    var deleting by remember { mutableStateOf<TaskCategory?>(null) }
    var showSubscription by remember { mutableStateOf(false) }

    // Only this column scrolls; the sheet and dialogs are emitted after it, so they are not part
    // of the scroll content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bgPage)
            .verticalScroll(rememberScrollState())
    ) {
        MineSubHead(title = "内容", onBack = onBack)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.bgCard)
        ) {
            MineEntryRow("倒计时与纪念日", "生日 / 倒数日", onOpenAnniversary)
            HorizontalDivider(
                color = colors.divider,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            // This row only flips a local flag; the sheet itself is composed near the end of the
            // function.
            MineEntryRow("订阅日历", "ICS 订阅") { showSubscription = true }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 24.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.bgCard)
        ) {
            Text(
                "自定义分类",
                color = colors.textTertiary,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 16.dp, top = 12.dp),
            )
            Text(
                "颜色按新建顺序自动分配；任务可自选一个分类",
                color = colors.textTertiary,
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 16.dp, top = 2.dp),
            )

            // The hint appears only for an empty list; the divider and input row below still
            // render, so the first category can be added.
            if (categories.isEmpty()) {
                Text(
                    "还没有分类。新建后可在任务编辑页选择，任务行会显示对应色块",
                    color = colors.textTertiary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
                )
            }
            // One row per category, in the order the caller supplies.
            categories.forEach { cat ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 12.dp, end = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The dot's color comes from passing the stored cat.color through
                    // customCategoryColor.
                    Box(
                        Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(customCategoryColor(cat.color))
                    )
                    // weight(1f) lets the name take the leftover width, which pushes both actions
                    // to the row's end; maxLines keeps long names on one line.
                    Text(
                        cat.name,
                        color = colors.textPrimary,
                        fontSize = 15.sp,
                        maxLines = 1,
                        modifier = Modifier.padding(start = 10.dp).weight(1f),
                    )
                    // Opening rename copies the current name into renameText, so the field starts
                    // filled instead of showing the previous draft.
                    MineTextAction(
                        "改名",
                        colors.textSecondary,
                        onClick = {
                            renaming = cat
                            renameText = cat.name
                        },
                    )
                    // Tapping delete only marks the target; nothing is deleted until the dialog is
                    // confirmed.
                    MineTextAction("删除", colors.danger) { deleting = cat }
                }
            }

            HorizontalDivider(
                color = colors.divider,
                modifier = Modifier
                    .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 12.dp),
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            ) {
                OutlinedTextField(
                    value = searchText,
                    onValueChange = { searchText = it.take(12) },
                    textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                    placeholder = { Text(CategoryNamePlaceholder, color = colors.textTertiary) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // Both the color and enabled come from blankness, so a disabled button also looks
                // dimmed; "   " counts as blank.
                MineTextAction(
                    "添加",
                    if (searchText.isBlank()) colors.textTertiary else colors.brand,
                    modifier = Modifier.padding(start = 4.dp),
                    fontSize = 14,
                    enabled = searchText.isNotBlank(),
                ) {
                    // The text is passed as typed, without trimming (" Work" arrives with its
                    // leading space), and the field is then cleared for the next entry.
                    onAddCategory(searchText)
                    searchText = ""
                }
            }
        }
    }

    if (showSubscription) {
        // The sheet stays composed while the flag is true; its dismiss callback is the only path
        // shown here that clears the flag.
        SubscriptionSheet(onDismiss = { showSubscription = false })
    }

    // target is captured by let, so confirm can clear renaming first and still send the right id
    // along with the edited text.
    renaming?.let { target ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            confirmButton = {
                TextButton(onClick = {
                    renaming = null
                    onRenameCategory(target.id, renameText)
                }) { Text(CategoryRenameConfirm) }
            },
            dismissButton = {
                TextButton(onClick = { renaming = null }) { Text("取消") }
            },
            title = { Text(CategoryRenameTitle) },
            text = {
                OutlinedTextField(
                    value = renameText,
                    onValueChange = { renameText = it.take(12) },
                    placeholder = { Text(CategoryNamePlaceholder, color = colors.textTertiary) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
        )
    }

    // Uses the same capture pattern as rename: the dialog closes before onDeleteCategory runs, and
    // the message embeds target.name.
    deleting?.let { target ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    onDeleteCategory(target.id)
                }) { Text(CategoryDeleteConfirm, color = colors.danger) }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }) { Text("取消") }
            },
            title = { Text(CategoryDeleteTitle) },
            text = {
                Text(
                    "「${target.name}」将被删除，该分类下的任务会回到「未分类」。",
                    color = colors.textSecondary,
                    fontSize = 14.sp,
                )
            },
        )
    }
}

/**
 * A tappable row with a title, a smaller hint below it, and a trailing chevron. clickable comes
 * before heightIn and padding, so the whole padded area of at least Dimens.touchRow height
 * responds to taps.
 */
@Composable
fun MineEntryRow(
    title: String,
    hint: String,
    onClick: () -> Unit,
) {
    val colors = OrdoTokens.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = Dimens.touchRow)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = colors.textPrimary, fontSize = 15.sp)
            Text(hint, color = colors.textTertiary, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
        }
        Text("›", color = colors.textTertiary, fontSize = 16.sp, modifier = Modifier.padding(start = 8.dp))
    }
}

/**
 * A text button whose box is at least Dimens.touchRow in both width and height, so short labels
 * still get a full touch target. enabled only blocks clicks and leaves color alone, so callers
 * must pass a dimmed color themselves, as the add button does.
 */
@Composable
fun MineTextAction(
    label: String,
    color: Color,
    modifier: Modifier = Modifier,
    fontSize: Int = 12,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .heightIn(min = Dimens.touchRow)
            .widthIn(min = Dimens.touchRow)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = color, fontSize = fontSize.sp)
    }
}

/**
 * Emits a summary text, a 2.dp spacer and a chevron with no container of its own. They are placed
 * by whichever layout calls it, so inside a Row they line up after that row's content.
 */
@Composable
fun MineRowTail(summary: String) {
    val colors = OrdoTokens.colors
    Text(summary, color = colors.textTertiary, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
    Spacer(Modifier.size(2.dp))
    Text("›", color = colors.textTertiary, fontSize = 16.sp)
}
