package com.bradelor.ordo.core

/**
 * 数据完整性检查（只读）。遍历入参 [tasks]，按检查项累计 count + ids。不变量：
 * - 只报不改：输入只读，不修改任何 task；
 * - ok==true ⟺ 无任何 issue；
 * - issues 按 [IntegrityIssue.code] 升序，同 code 内 ids 去重升序。
 *
 * 检查项（每项一条 if，互不排斥，一条 task 可命中多项）：
 * - [EMPTY_TITLE] / [BAD_DUE] / [BAD_PRIORITY] / [DONE_NO_TIME]；
 * - [START_AFTER_DUE]：`startAt>0 && dueAt>0 && startAt>=dueAt`；
 *   [BAD_PRIORITY]：`priority !in 0..3`。
 * - [ORPHAN_PARENT]：`parentId>0` 但同批无此 id。
 * - [CREATED_AFTER_UPDATED]：`updatedAt>0 && createdAt>updatedAt`。
 * - [DUP_ID]：同批内 id 重复。
 */
object Integrity {

    // ─── 检查项：问题码 ────────────────
    const val EMPTY_TITLE = "empty-title" // error：标题空
    const val BAD_DUE = "bad-due" // error：截止负值
    const val START_AFTER_DUE = "start-after-due" // error：开始不早于截止
    const val BAD_PRIORITY = "bad-priority" // error：优先级越界
    const val DUP_ID = "dup-id" // error：id 重复
    const val DONE_NO_TIME = "done-no-time" // warn：完成无完成时间
    const val ORPHAN_PARENT = "orphan-parent" // warn：父任务已丢失
    const val CREATED_AFTER_UPDATED = "created-after-updated" // warn：创建晚于更新

    /**
     * 检查 [tasks]，返回 [IntegrityReport]。只读，不修改入参。
     * @param tasks 待检查的全量任务（同批 id 集供悬空 parent 判定）。
     * @return [IntegrityReport]，ok⟺issues.isEmpty()，issues 按 [IntegrityIssue.code] 升序。
     */
    fun check(tasks: List<IntegrityTask>): IntegrityReport {
        // issue 编号 → 命中次数
        val counts = mutableMapOf<String, Int>()
        // issue 编号 → 命中 id 列表（可重复，收尾 distinct+sort）
        val buckets = mutableMapOf<String, MutableList<Long>>()

        // 同批 id 出现次数（用于查重复 id 与悬空父）。
        val idCount = HashMap<Long, Int>().apply {
            // All ids are counted before the checks, so duplicate and orphan detection does not
            // depend on task order.
            for (task in tasks) this[task.id] = (this[task.id] ?: 0) + 1
        }
        // DUP_ID：每个重复 id 只报一次。
        val dupIds = HashSet<Long>()
        for (task in tasks) {
            if ((idCount[task.id] ?: 0) > 1) {
                // Later copies fail dupIds.add, so ids [7, 7, 7] give a DUP_ID count of 1.
                if (dupIds.add(task.id)) bump(counts, buckets, DUP_ID, task.id)
            }
            // EMPTY_TITLE：标题空白
            if (task.title.trim().isEmpty()) bump(counts, buckets, EMPTY_TITLE, task.id)
            // BAD_DUE：截止时间为负
            if (task.dueAt < 0L) bump(counts, buckets, BAD_DUE, task.id)
            // START_AFTER_DUE：开始不早于截止（startAt/dueAt 为 0 时免查）
            if (task.startAt > 0L && task.dueAt > 0L && task.startAt >= task.dueAt) {
                bump(counts, buckets, START_AFTER_DUE, task.id)
            }
            // BAD_PRIORITY：优先级越界
            if (task.priority !in 0..3) bump(counts, buckets, BAD_PRIORITY, task.id)
            // DONE_NO_TIME：完成但无完成时间
            if (task.done && task.doneAt == 0L) bump(counts, buckets, DONE_NO_TIME, task.id)
            // ORPHAN_PARENT：父 id>0 但同批无此 id。
            if (task.parentId > 0L && idCount[task.parentId] == null) {
                // A task whose parentId is its own id is not reported, since its own id is already
                // in idCount.
                bump(counts, buckets, ORPHAN_PARENT, task.id)
            }
            // CREATED_AFTER_UPDATED：创建时间晚于更新时间；updatedAt==0 免查。
            if (task.updatedAt > 0L && task.createdAt > task.updatedAt) {
                bump(counts, buckets, CREATED_AFTER_UPDATED, task.id)
            }
        }

        // Order is alphabetical by code string, e.g. bad-due before dup-id, not the declaration
        // order above.
        val issues = counts.keys.sorted().map { code ->
            IntegrityIssue(
                code = code,
                severity = severity(code),
                count = counts[code] ?: 0,
                ids = (buckets[code] ?: emptyList<Long>()).distinct().sorted(),
            )
        }
        // checked is the raw input size, with duplicate ids included.
        return IntegrityReport(checked = tasks.size, ok = issues.isEmpty(), issues = issues)
    }

    /** 命中：计数加一并记入对应 issue 的 id 列表。 */
    private fun bump(
        counts: MutableMap<String, Int>,
        buckets: MutableMap<String, MutableList<Long>>,
        code: String,
        id: Long,
    ) {
        // count is never deduplicated: two tasks both with id 7 and blank titles give count 2 but
        // ids [7].
        counts[code] = (counts[code] ?: 0) + 1
        buckets.getOrPut(code) { mutableListOf() }.add(id)
    }

    // ─── 检查项：展示用呈现（摘要 / 中文名 / 严重度） ───────────────────

    /** 严重度档。 */
    const val SEV_ERROR = "error"
    const val SEV_WARN = "warn"

    /** 命中项严重度；未知 code → error。 */
    fun severity(code: String): String = when (code) {
        CREATED_AFTER_UPDATED, DONE_NO_TIME, ORPHAN_PARENT -> SEV_WARN
        else -> SEV_ERROR
    }

    /** 中文名；未知 code 原样返回。 */
    fun codeLabel(code: String): String = when (code) {
        EMPTY_TITLE -> "标题为空"
        BAD_DUE -> "截止时间为负"
        START_AFTER_DUE -> "开始不早于截止"
        BAD_PRIORITY -> "优先级越界"
        DUP_ID -> "任务 id 重复"
        DONE_NO_TIME -> "已完成但无完成时间"
        ORPHAN_PARENT -> "父任务已丢失"
        CREATED_AFTER_UPDATED -> "创建时间晚于更新时间"
        else -> code
    }

    /** 检查结果摘要。 */
    fun summary(report: IntegrityReport): String {
        // 空库时无数据可检，不报通过。
        if (report.checked == 0) {
            return "暂无数据"
        }
        if (report.ok) {
            return "检查 ${report.checked} 条 · 未发现问题"
        }
        var errCount = 0
        var warnCount = 0
        for (issue in report.issues) {
            // Sums count, not ids.size, so one task with a blank title and priority 5 adds 2
            // errors.
            if (issue.severity == SEV_ERROR) errCount += issue.count else warnCount += issue.count
        }
        val total = errCount + warnCount
        return "检查 ${report.checked} 条 · 问题 $total 处（错误 $errCount / 提示 $warnCount）"
    }
}
