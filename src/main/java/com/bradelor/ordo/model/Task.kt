/*
 * Defines the mutable task record plus pure helpers around it: blank or re-identified copies,
 * overdue and start-window checks, a sort order, and display labels for priority and reminder
 * offsets. No helper mutates its input. hasWindow and sanitizeStartAt apply the same rule: a start
 * time counts only when it is positive and earlier than the due time.
 */
package com.bradelor.ordo.model

data class Task(
    var id: Long = 0L,
    var title: String = "",
    var note: String = "",
    var dueAt: Long = 0L,
    var startAt: Long = 0L,
    var isAllDay: Boolean = false,
    var remindMinutes: Int = REMIND_NONE,
    var priority: Int = Priority.P2.value,
    var category: String = Category.WORK.value,
    var categoryId: Long = 0L,
    var done: Boolean = false,
    var doneAt: Long = 0L,
    var createdAt: Long = 0L,
    var updatedAt: Long = 0L,
    var reminderId: Int = -1,
    var parentId: Long = 0L,
    var repeatRule: String = "",
    var nagMinutes: Int = 0,
    var nagId2: Int = -1,
    var nagId3: Int = -1,
)

// 提醒相对日程时间的偏移量（分钟）；准时提醒为 0，不提醒为负值。
const val REMIND_NONE = -1
const val REMIND_ONTIME = 0

// 给任务换上新的 id，纯数据补丁、无副作用。
fun Task.withId(newId: Long): Task = copy(id = newId)

// 新建日程时的空白任务，now 作创建/更新时间。
fun createEmptyTask(now: Long) = Task(
    0L, "", "", 0L, 0L, false,
    REMIND_NONE, Priority.P2.value,
    Category.WORK.value, 0L, false, 0L,
    now, now, -1, 0L, "", 0, -1, -1
)

// 任务是否已逾期：未完成、有截止时间、且截止时间已过当前时间。
fun isOverdue(task: Task, now: Long): Boolean = !task.done && task.dueAt > 0 && task.dueAt < now

// 是否为「轨道任务」：已设置开始时间且严格早于截止时间。
// 开始 ≥ 截止是无效时间窗，不计为轨道任务。
fun hasWindow(task: Task): Boolean = task.startAt > 0 && task.dueAt > task.startAt

// 任务比较：未完成在前、已完成在后；再按 全天>定时、时间升序、优先级升序（P0 最紧急）、id 稳定。
fun compareTask(a: Task, b: Task): Int {
    // Done state dominates, so an unfinished task sorts before a finished one whatever its time or
    // priority.
    if (a.done != b.done) return if (!a.done) -1 else 1
    // Within the same done state, an all-day task precedes a timed one even when its dueAt is
    // later.
    if (a.isAllDay != b.isAllDay) return if (a.isAllDay) -1 else 1
    // dueAt is compared raw, so a task with dueAt 0 (no due time) sorts ahead of every dated task
    // in its group.
    if (a.dueAt != b.dueAt) return a.dueAt.compareTo(b.dueAt)
    if (a.priority != b.priority) return a.priority.compareTo(b.priority)
    // The id tie-break keeps the order total, so two distinct ids never compare equal.
    return a.id.compareTo(b.id)
}

/**
 * sortedWith returns a new list and leaves the input untouched.
 */
fun sortTasks(list: List<Task>): List<Task> = list.sortedWith(Comparator { a, b -> compareTask(a, b) })

// 优先级展示标签（P0 紧急、P1 高、P2 普通、P3 低）。
fun priorityLabel(p: Int): String = when (p) {
    Priority.P0.value -> "紧急"; Priority.P1.value -> "高"; Priority.P3.value -> "低"; else -> "普通"
}

// 规范时间窗：start/due 合法（有开始、早于截止）才保留 startAt，否则归 0。
// 纯函数（仅依据入参），无副作用。
fun sanitizeStartAt(startAt: Long, dueAt: Long): Long =
    if (startAt > 0 && dueAt > 0 && startAt < dueAt) startAt else 0L

// 将提醒偏移量换算成人读标签。
fun remindLabel(m: Int): String = when (m) {
    REMIND_NONE -> "不提醒"
    REMIND_ONTIME -> "准时"
    // Only these four lead times get a label; any other value, such as 10, falls to the else
    // branch and shows the same text as REMIND_NONE.
    5 -> "提前5分钟"; 15 -> "提前15分钟"; 30 -> "提前30分钟"; 60 -> "提前60分钟"
    else -> "不提醒"
}
