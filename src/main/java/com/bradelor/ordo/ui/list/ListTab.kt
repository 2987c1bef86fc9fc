/*
 * Renders the list tab as a single LazyColumn built from one ListUiState snapshot of
 * ListViewModel, and sends every user action back to the view model or to the caller's callbacks.
 * The search row is always first, followed by an optional inline new-category editor. After that
 * comes either the search results, or the template entry row, the category rows and three smart
 * sections in fixed order. Expansion is one expandedKey string, "cat:<id>" for categories and a
 * bare key for smart sections, so at most one section is open at a time. Whichever section is open
 * renders the same state.expandedTasks list.
 */
package com.bradelor.ordo.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.bradelor.ordo.core.repeatLabelShort
import com.bradelor.ordo.model.CategoryCount
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.paletteColorFor
import com.bradelor.ordo.ui.common.UndoSnackbarEffect
import com.bradelor.ordo.ui.common.UndoToast
import com.bradelor.ordo.ui.components.EmptyTip
import com.bradelor.ordo.ui.components.SectionHeader
import com.bradelor.ordo.ui.components.TaskCard
import com.bradelor.ordo.ui.components.childProgressText
import com.bradelor.ordo.ui.theme.customCategoryColor
import com.bradelor.ordo.ui.theme.OrdoTokens

/**
 * Shown only when search is active, there are no results and no search is running.
 */
private const val SEARCH_EMPTY_TIP = "没有匹配的任务"
/**
 * Placeholder for SearchRow's field, allowed to wrap to two lines at 11sp.
 */
private const val SEARCH_PLACEHOLDER = "搜索标题或备注（空格分词，边打边搜）；#标签 按标签搜"

/**
 * 列表 tab：
 *  - 顶部搜索框 + “＋ 分类”按钮；展开时出现“新分类”内联编辑行；
 *  - 搜索激活时改渲染“搜索结果”区；
 *  - 搜索未激活：顶“从模板新建 / 管理模板”入口行
 *    → 分类区（每个有色圆点+名+进度条，点击展开清单）
 *    → 智能区（按固定序：已逾期→今天到期→无日期；点开展开清单）。
 */
@Composable
fun ListTab(
    onOpenTask: (Long) -> Unit,
    onToast: (String) -> Unit,
    undoToast: UndoToast = UndoToast { _, _ -> },
    onOpenTemplates: (mode: String) -> Unit = {},
    onNewTask: (initialCategoryId: Long) -> Unit = {},
    viewModel: ListViewModel = viewModel(),
) {
    // The state is collected only while the lifecycle is at least STARTED, and every composable
    // below reads this one snapshot.
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    val c = OrdoTokens.colors
    // Falls back to the wall clock when the state's timestamp is zero or negative. One value is
    // then passed to every TaskRow in this composition, so all cards compare due times against the
    // same instant.
    val now = if (uiState.now > 0L) uiState.now else System.currentTimeMillis()

    // 进 tab 即刷新
    LaunchedEffect(Unit) { viewModel.reload() }
    // 一次性 toast：交给 onToast 后消费
    LaunchedEffect(uiState.toast) {
        // This effect is keyed on the toast text. Consuming it right after delivery clears it to
        // null, so a recomposition never shows it twice, and a later message relaunches the
        // effect.
        uiState.toast?.let {
            onToast(it)
            viewModel.consumeToast()
        }
    }
    // Hands the pending undo state, the view model and the caller's undoToast to
    // UndoSnackbarEffect. The default undoToast ignores both of its arguments.
    UndoSnackbarEffect(uiState.undo, viewModel, undoToast)

    // An error takes precedence over everything, including the search row. The early return means
    // no list is composed. The elvis to "" only satisfies the type after the property is read a
    // second time.
    if (uiState.error != null) {
        EmptyTip(uiState.error ?: "", "切回重进可重试")
        return
    }
    // The spinner appears only while nothing has loaded into categoryCounts yet. Once categories
    // exist, a reload keeps the old list on screen instead of blanking it.
    if (uiState.loading && uiState.categoryCounts.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = c.brand)
        }
        return
    }

    // Item keys must be unique within this LazyColumn. "tail" appears in both branches, but only
    // one branch is ever composed. Category items use the Long categoryId as their key, which
    // cannot equal any of the string keys.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bgPage),
    ) {
        // 搜索行（恒显示，搜索激活时输入框仍可见）
        item(key = "search_row") {
            // The expanded flag reflects the new-category editor, not the search, so the row's
            // right-hand label toggles that editor.
            SearchRow(
                query = uiState.query,
                expanded = uiState.creatingCategory,
                onQueryChange = { viewModel.onQueryChange(it) },
                onToggle = { viewModel.toggleCategoryEditor() },
            )
        }

        // “＋ 分类”展开后出现内联编辑行
        if (uiState.creatingCategory) {
            item(key = "new_category_row") {
                // The dot preview uses the current number of categories as the palette index. With
                // 3 categories it shows paletteColorFor(3). Confirm sends the name held in state,
                // not a local copy.
                NewCategoryRow(
                    name = uiState.newCategoryName,
                    color = paletteColorFor(uiState.categories.size),
                    onNameChange = { viewModel.onCategoryNameChange(it) },
                    onConfirm = { viewModel.createCategory(uiState.newCategoryName) },
                    onCancel = { viewModel.toggleCategoryEditor() },
                )
            }
        }

        // This flag alone chooses between the search branch and the browse branch. The search row
        // and the category editor above it show in both.
        if (uiState.searchActive) {
            // ───── 搜索结果区 ─────
            item(key = "search_header") {
                // The count is the current result list's size, so it is shown even while a search
                // is still running.
                SectionHeader("搜索结果 · ${uiState.searchResults.size}")
            }
            if (uiState.searchResults.isEmpty()) {
                // While a search is running and there are no results yet, only the header shows,
                // not the empty tip. The tip's action opens a new task with 0L as the initial
                // category.
                if (!uiState.searching) item(key = "search_empty") {
                    EmptyTip(
                        SEARCH_EMPTY_TIP,
                        "换个关键词，或者清空搜索",
                        "新建任务",
                        { onNewTask(0L) },
                    )
                }
            } else {
                // Results are keyed "search_<id>". They are wrapped in 16dp horizontal padding
                // because TaskRow adds none, which matches the padding ExpandedList applies.
                items(
                    uiState.searchResults,
                    key = { "search_${it.id}" },
                ) { task ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                    ) {
                        TaskRow(task, uiState, now, onOpenTask, viewModel)
                    }
                }
            }
            // The 48dp spacer leaves room below the last item.
            item(key = "tail") { Spacer(Modifier.height(48.dp)) }
        } else {
            // 顶入口行：从模板新建（pick）/ 管理模板（manage）
            item(key = "tpl_row") {
                // The "pick" and "manage" mode strings are what onOpenTemplates receives from the
                // two links in this row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, top = 12.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(c.bgCard)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "从模板新建",
                        color = c.brand,
                        fontSize = 13.sp,
                        modifier = Modifier.clickable { onOpenTemplates("pick") },
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        "管理模板 ›",
                        color = c.textSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier.clickable { onOpenTemplates("manage") },
                    )
                }
            }

            // ───── 分类区 ─────
            item(key = "header_cat") {
                SectionHeader("分类")
            }
            // Each category's expansion key is "cat:" plus its id. The same string is built for
            // the comparison and for the toggle, so a mismatch would leave a row that never opens.
            items(
                uiState.categoryCounts,
                key = { it.categoryId },
            ) { cat ->
                val expanded = uiState.expandedKey == "cat:${cat.categoryId}"
                Column(modifier = Modifier.fillMaxWidth()) {
                    CategoryRow(
                        cat = cat,
                        expanded = expanded,
                        onClick = { viewModel.toggleExpand("cat:${cat.categoryId}") },
                    )
                    if (expanded) {
                        // Renders state.expandedTasks as it is. Nothing here filters those tasks
                        // by this category.
                        ExpandedList(uiState, now, onOpenTask, viewModel)
                    }
                }
            }

            // ───── 智能区（按固定序） ─────
            item(key = "header_smart") {
                SectionHeader("智能")
            }
            // These three items are placed one by one rather than from a list, which fixes the
            // order: overdue, then due today, then no date.
            item(key = "smart_overdue") {
                SmartSection("overdue", "已逾期", c.danger, uiState, now, onOpenTask, viewModel)
            }
            item(key = "smart_today") {
                SmartSection("today", "今天到期", c.brand, uiState, now, onOpenTask, viewModel)
            }
            item(key = "smart_nodate") {
                SmartSection("nodate", "无日期", c.textTertiary, uiState, now, onOpenTask, viewModel)
            }

            item(key = "tail") { Spacer(Modifier.height(48.dp)) }
        }
    }
}

/**
 * Stateless: onQueryChange runs on every keystroke, and that is what drives search.
 * ImeAction.Search only sets the keyboard's action key, since no keyboardActions are given.
 */
@Composable
internal fun SearchRow(
    query: String,
    expanded: Boolean,
    onQueryChange: (String) -> Unit,
    onToggle: () -> Unit,
) {
    val c = OrdoTokens.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.weight(1f),
            placeholder = {
                Text(
                    SEARCH_PLACEHOLDER,
                    color = c.textTertiary,
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                    maxLines = 2,
                )
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        // Clipping comes before clickable so the ripple gets rounded corners. The padding after
        // clickable enlarges the touch area beyond the text.
        Text(
            text = if (expanded) "收起" else "＋ 分类",
            color = if (expanded) c.textSecondary else c.brand,
            fontSize = 13.sp,
            maxLines = 1,
            modifier = Modifier
                .padding(start = 8.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable { onToggle() }
                .padding(horizontal = 8.dp, vertical = 8.dp),
        )
    }
}

@Composable
internal fun NewCategoryRow(
    name: String,
    color: String,
    onNameChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    val c = OrdoTokens.colors
    // The FocusRequester is remembered so the same instance is attached to the field and asked for
    // focus once, on first composition. The keyboard then opens as soon as the row appears.
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // A blank name such as "  " cannot be saved. Both the keyboard Done action and the add button
    // check this, but the text passed on is not trimmed.
    val canSave = name.isNotBlank()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(c.bgCard)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 8dp dot previews the color the new category would get, converted from its string
        // form by customCategoryColor.
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(customCategoryColor(color)),
        )
        OutlinedTextField(
            value = name,
            onValueChange = onNameChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp)
                .focusRequester(focusRequester),
            placeholder = {
                Text(
                    "新分类名（颜色自动）",
                    color = c.textTertiary,
                    fontSize = 12.sp,
                )
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { if (canSave) onConfirm() }),
            textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
            singleLine = true,
        )
        // When the name is blank the button is both dimmed and made not clickable.
        Text(
            "添加",
            color = if (canSave) c.brand else c.textTertiary,
            fontSize = 14.sp,
            modifier = Modifier
                .padding(start = 8.dp)
                .clickable(enabled = canSave) { onConfirm() }
                .padding(horizontal = 6.dp, vertical = 6.dp),
        )
        // Cancel is wired to the same toggle as the search row's label, which closes the editor.
        Text(
            "取消",
            color = c.textSecondary,
            fontSize = 14.sp,
            modifier = Modifier
                .clickable { onCancel() }
                .padding(start = 4.dp, top = 6.dp, end = 2.dp, bottom = 6.dp),
        )
    }
}

/**
 * Shows one category card with its dot, name, done/total count, chevron and progress bar. The
 * whole card is one click target.
 */
@Composable
private fun CategoryRow(
    cat: CategoryCount,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    val c = OrdoTokens.colors
    // Guards against total 0 so no NaN width is produced. For example, done 3 and total 4 gives
    // 3f/4 = 0.75, so the bar fills three quarters of its track.
    val ratio = if (cat.total <= 0L) 0f else cat.done.toFloat() / cat.total
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(c.bgCard)
            .clickable { onClick() }
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 有色圆点
            Box(
                Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(customCategoryColor(cat.color)),
            )
            Text(
                text = cat.name,
                color = c.textPrimary,
                fontSize = 15.sp,
                modifier = Modifier.padding(start = 12.dp),
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = "${cat.done}/${cat.total}",
                color = c.textTertiary,
                fontSize = 13.sp,
            )
            Text(
                text = if (expanded) "⌄" else "›",
                color = c.textTertiary,
                fontSize = 16.sp,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        // 进度条（跟有色圆点同色，divider 色底）
        Box(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(c.divider),
            contentAlignment = Alignment.TopStart,
        ) {
            // The fill is a fraction of the 4dp divider-colored track behind it, drawn in the same
            // color as the category dot.
            Box(
                Modifier
                    .fillMaxWidth(ratio)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(customCategoryColor(cat.color)),
            )
        }
    }
}

/**
 * The key both selects which smart list supplies the count and serves as the expandedKey value for
 * this section.
 */
@Composable
private fun SmartSection(
    key: String,
    title: String,
    dotColor: Color,
    uiState: ListUiState,
    now: Long,
    onOpenTask: (Long) -> Unit,
    model: ListViewModel,
) {
    val c = OrdoTokens.colors
    // The count comes from the matching smart list, while the expanded contents come from
    // expandedTasks. Any key other than "overdue" or "today" reads smartNoDate.
    val count = when (key) {
        "overdue" -> uiState.smartOverdue.size
        "today" -> uiState.smartToday.size
        else -> uiState.smartNoDate.size
    }
    // Smart keys have no "cat:" prefix, so they can never equal a category's expandedKey.
    val expanded = uiState.expandedKey == key
    Column(modifier = Modifier.fillMaxWidth()) {
        // Smart sections toggle by their bare key through toggleExpand, while categories go
        // through it with a "cat:" key.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, bottom = 8.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(c.bgCard)
                .clickable { model.toggleExpand(key) }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(dotColor),
            )
            Text(
                text = title,
                color = c.textPrimary,
                fontSize = 15.sp,
                modifier = Modifier.padding(start = 12.dp),
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = "$count",
                color = c.textTertiary,
                fontSize = 13.sp,
            )
            Text(
                text = if (expanded) "⌄" else "›",
                color = c.textTertiary,
                fontSize = 16.sp,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        if (expanded) {
            ExpandedList(uiState, now, onOpenTask, model)
        }
    }
}

/** 展开后的清单：逐个渲染 TaskRow，为空时显示提示。 */
@Composable
private fun ExpandedList(
    state: ListUiState,
    now: Long,
    onOpenTask: (Long) -> Unit,
    model: ListViewModel,
) {
    val c = OrdoTokens.colors
    // The 16dp side padding lines the expanded tasks up with the card above them. The 8dp top
    // padding separates them from it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 8.dp),
    ) {
        if (state.expandedTasks.isEmpty()) {
            Text(
                text = "没有任务",
                color = c.textTertiary,
                fontSize = 13.sp,
                modifier = Modifier.padding(16.dp),
            )
        } else {
            // A plain loop inside one lazy item: every task in the list is composed at once, with
            // no per-task keys.
            for (t in state.expandedTasks) {
                TaskRow(t, state, now, onOpenTask, model)
            }
        }
    }
}

/**
 * Gathers each task's derived display data from state by task id and routes the card's actions.
 * Toggle, delete, reschedule and rename go to the view model, while opening goes to the caller.
 */
@Composable
private fun TaskRow(
    task: Task,
    state: ListUiState,
    now: Long,
    onOpenTask: (Long) -> Unit,
    model: ListViewModel,
) {
    val tick = state.tick
    val repeatShort = repeatLabelShort(task.repeatRule)
    // Child progress text is derived from childStats for this task's id.
    val progress = childProgressText(state.childStats, task.id)
    // Tasks without an entry in tagChips get an empty tag list instead of null.
    val tagList = state.tagChips[task.id].orEmpty()
    val cat = state.categories[task.categoryId]
    // The menu choice and the new title are forwarded together with the task id, so the view model
    // decides how each is applied.
    TaskCard(
        task = task,
        now = now,
        tick = tick,
        repeatLabel = repeatShort,
        childProgress = progress,
        tagNames = tagList,
        onToggle = { model.toggle(it) },
        onOpen = onOpenTask,
        onDelete = { model.delete(it) },
        category = cat,
        onMenuChoice = { id, choice -> model.reschedule(id, choice) },
        onRename = { id, t -> model.renameTitle(id, t) },
    )
}
