/*
 * Builds the home screen's status tiles from today's tasks, dated tasks and anniversary items.
 * Each builder returns null when it has nothing to show. buildHomeTiles combines the three results
 * into one HomeTiles value, whose isEmpty is true only when all three are null.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task

// 首页"今日状态"磁贴区的聚合值
data class HomeTiles(
    val progress: HomeProgressTile? = null,
    val next: HomeNextTile? = null,
    val countdown: HomeCountdownTile? = null,
) {
    val isEmpty: Boolean get() = progress == null && next == null && countdown == null
}

const val HOME_TILES_COLLAPSED_DEFAULT = false // 磁贴盘默认展开
const val HOME_TILES_VISIBLE_DEFAULT = true // 默认显示磁贴
/** 首页磁贴空态文案。 */
const val HOME_TILE_EMPTY_PROGRESS = "今天还没有任务"
const val HOME_TILE_EMPTY_NEXT = "没有待办的下一条"
const val HOME_TILE_EMPTY_COUNTDOWN = "还没有倒计时"
const val HOME_TILE_UNTITLED = "未命名任务"

/** 今日进度：今天窗口内全部任务里完成的 done/total（无任务返回 null）。 */
fun buildProgressTile(todayTasks: List<Task>): HomeProgressTile? {
    if (todayTasks.isEmpty()) return null
    return HomeProgressTile(done = todayTasks.count { it.done }, total = todayTasks.size)
}

/** 下一条待办：取 [nextTaskOf] 给出的那条，标题为空时用默认标题。 */
fun buildNextTile(tasks: List<Task>, now: Long): HomeNextTile? {
    val next = nextTaskOf(tasks, now) ?: return null
    // The title is trimmed first, so a title made only of whitespace falls back to the untitled
    // label.
    val title = next.title.trim()
    return HomeNextTile(
        taskId = next.id,
        title = title.ifEmpty { HOME_TILE_UNTITLED },
        timeText = nextTaskTimeText(next, now),
        overdue = next.dueAt <= now,
    )
}

/** 即将到期的倒计时：未过期中 daysLeft 最小的一条。 */
fun buildCountdownTile(items: List<AnnivItem>): HomeCountdownTile? {
    // Items with negative daysLeft are dropped. On ties, minByOrNull keeps the first item in list
    // order, so daysLeft values 3, 0, 0 pick the first 0.
    val top = items.filter { it.daysLeft >= 0 }.minByOrNull { it.daysLeft } ?: return null
    return HomeCountdownTile(
        annivId = top.id,
        title = top.title,
        daysLeft = top.daysLeft,
        remainText = top.remainText,
    )
}

/**
 * Progress is built from todayTasks while the next tile is built from datedTasks, so the two tiles
 * can draw on different task lists.
 */
fun buildHomeTiles(
    todayTasks: List<Task>,
    datedTasks: List<Task>,
    annivItems: List<AnnivItem>,
    now: Long,
): HomeTiles =
    HomeTiles(
        progress = buildProgressTile(todayTasks),
        next = buildNextTile(datedTasks, now),
        countdown = buildCountdownTile(annivItems),
    )

/** 磁贴区是否展开。 */
fun homeTilesExpanded(collapsed: Boolean): Boolean = !collapsed
