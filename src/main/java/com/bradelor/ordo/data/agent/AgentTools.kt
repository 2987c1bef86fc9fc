/*
 * Exposes the task repository as a JSON-RPC tool server for an external agent, on the Model
 * Context Protocol. handleRpc parses one request and answers the protocol handshake, the tool
 * catalog and pings itself. It sends tools/call through callTool to one private tool method, and
 * those methods read or write through OrdoRepository. Date and time strings are turned into
 * local-time epoch milliseconds by the helpers at the bottom. No state is kept between calls
 * except the repository and the version string.
 */
package com.bradelor.ordo.data.agent

import com.bradelor.ordo.core.startAtForDueOnly
import com.bradelor.ordo.data.OrdoRepository
import com.bradelor.ordo.model.Priority
import com.bradelor.ordo.model.Task
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * AI 智能体 MCP 服务：把任务套件以工具形式暴露给外部 Agent。
 * 纯业务层，只处理 JSON-RPC 内容，不含传输细节。
 */
class AgentTools(
    private val repo: OrdoRepository,
    private val version: String = "0.30.2"
) {

    /** 处理一条 JSON-RPC（可含 batch 以外的单条）。返回 null 表示通知（无响应体）。 */
    fun handleRpc(body: String): String? {
        // Bad JSON cannot carry a readable id, so the error is sent with a null id, as JSON-RPC
        // requires for code -32700.
        val req = runCatching { JSONObject(body) }.getOrElse {
            return errorResponse(JSONObject.NULL, -32700, "parse error")
        }
        // A missing method becomes the empty string, which later falls to the method-not-found
        // branch.
        val method = req.optString("method", "")
        // Any method under notifications/ is acknowledged with no body and does no work, whether
        // or not an id was given.
        if (method.startsWith("notifications/")) return null
        // When no id is present, the local id becomes JSONObject.NULL, so only the has check can
        // tell that case apart from an explicit null id.
        val id = if (req.has("id")) req.get("id") else JSONObject.NULL
        // An unknown method returns its error here, before the id check, so it gets an error body
        // even when sent without an id.
        val result = when (method) {
            "initialize" -> JSONObject()
                .put("protocolVersion", req.optJSONObject("params")?.optString("protocolVersion").orEmpty()
                    .ifEmpty { "2025-03-26" })
                .put("capabilities", JSONObject().put("tools", JSONObject().put("listChanged", false)))
                .put("serverInfo", JSONObject().put("name", "ordo").put("title", "序 Ordo").put("version", version))
                .put(
                    "instructions",
                    "本地日程应用「序 Ordo」的数据接口。时间字段为 Unix 毫秒（本地时区）；" +
                        "dueAt=0 表示无日期。写操作直接落库，用户打开应用即可看到。"
                )
            "tools/list" -> JSONObject().put("tools", toolDefs())
            "tools/call" -> runBlocking { callTool(req.optJSONObject("params") ?: JSONObject()) }
            "ping" -> JSONObject()
            else -> return errorResponse(id, -32601, "method not found: $method")
        }
        // A request with "id": null still gets a result, because has is true for it; only a
        // request with no id key is treated as a notification.
        if (!req.has("id")) return null // 通知：注意要看原始的 has("id")，而非替换过的局部变量
        return JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", result).toString()
    }

    /**
     * Builds the JSON-RPC error envelope; callers pass JSONObject.NULL when there is no usable id.
     */
    private fun errorResponse(id: Any?, code: Int, message: String): String =
        JSONObject().put("jsonrpc", "2.0").put("id", id)
            .put("error", JSONObject().put("code", code).put("message", message)).toString()

    // ---------- tools/call 调度 ----------

    private suspend fun callTool(params: JSONObject): JSONObject {
        // A missing name becomes the empty string and ends in the unknown-tool exception below.
        val name = params.optString("name", "")
        // A missing arguments object is replaced by an empty one, so each tool falls back to its
        // own defaults.
        val args = params.optJSONObject("arguments") ?: JSONObject()
        // Every exception thrown by a tool, including require and check failures, becomes a tool
        // result with isError true instead of a JSON-RPC error, so the RPC call itself still
        // succeeds.
        return try {
            val data: Any = when (name) {
                "list_tasks" -> listTasks(args)
                "get_task" -> getTask(args)
                "create_task" -> createTask(args)
                "update_task" -> updateTask(args)
                "complete_task" -> completeTask(args)
                "defer_task" -> deferTask(args)
                "get_stats" -> getStats()
                "list_categories" -> listCategories()
                else -> throw IllegalArgumentException("unknown tool: $name")
            }
            // Tools that return a list are wrapped as {"items": [...]} so that structuredContent
            // is always an object, while the text content keeps the raw JSON of the result.
            val structured: Any = if (data is JSONArray) JSONObject().put("items", data) else data
            JSONObject()
                .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", data.toString())))
                .put("structuredContent", structured)
                .put("isError", false)
        } catch (t: Throwable) {
            // The failure text is the exception message, or "unknown" when the exception has no
            // message.
            JSONObject()
                .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", "错误：${t.message ?: "unknown"}")))
                .put("isError", true)
        }
    }

    // ---------- 工具实现 ----------

    private fun taskJson(t: Task): JSONObject = JSONObject()
        .put("id", t.id).put("title", t.title).put("note", t.note)
        .put("dueAt", t.dueAt).put("startAt", t.startAt).put("isAllDay", t.isAllDay)
        .put("priority", t.priority).put("category", t.category).put("categoryId", t.categoryId)
        .put("done", t.done).put("doneAt", t.doneAt).put("parentId", t.parentId)
        .put("createdAt", t.createdAt).put("updatedAt", t.updatedAt)

    /**
     * Reads view, status, limit and category from args. An unknown view falls back to every task,
     * and an unknown status keeps both open and done tasks.
     */
    private suspend fun listTasks(args: JSONObject): JSONArray {
        val view = args.optString("view", "all")
        val status = args.optString("status", "open")
        // Out-of-range limits are clamped rather than rejected, so 0 becomes 1 and 500 becomes
        // 200.
        val limit = args.optInt("limit", 50).coerceIn(1, 200)
        val now = System.currentTimeMillis()
        // The today and scheduled views use the window from local midnight to the next midnight,
        // and week uses the Monday-to-Monday window from weekRange.
        val all: List<Task> = when (view) {
            "today" -> { val s = dayStart(now); repo.queryByRange(s, s + DAY_MS) }
            "week" -> { val (s, e) = weekRange(now); repo.queryByRange(s, e) }
            "overdue" -> repo.queryOverdue(now)
            "scheduled" -> { val s = dayStart(now); repo.queryBlocksByStart(s, s + DAY_MS) }
            else -> repo.queryAll()
        }
        // An empty category means no category filter; any other value must equal the task's
        // category exactly.
        val cat = args.optString("category", "")
        // Only top-level tasks (parentId 0) are listed. Sorting puts open tasks before done ones,
        // then dated tasks before undated ones, then earliest dueAt, then lowest id. For example,
        // an open task due at 09:00 comes before an open undated task, which comes before a done
        // task due earlier. The limit is applied after sorting.
        val filtered = all
            .filter { it.parentId == 0L }
            .filter { when (status) { "open" -> !it.done; "done" -> it.done; else -> true } }
            .filter { cat.isEmpty() || it.category == cat }
            .sortedWith(
                compareBy<Task>({ it.done }, { it.dueAt == 0L }, { it.dueAt }, { it.id })
            )
            .take(limit)
        val arr = JSONArray()
        filtered.forEach { arr.put(taskJson(it)) }
        return arr
    }

    /**
     * Returns one task plus its direct child tasks and its tag names. A missing id is read as 0
     * and goes through the same not-found path.
     */
    private suspend fun getTask(args: JSONObject): JSONObject {
        val id = args.optLong("id", 0)
        val t = repo.queryById(id) ?: throw IllegalArgumentException("task $id not found")
        val out = taskJson(t)
        val subs = JSONArray()
        repo.queryChildren(id).forEach { subs.put(taskJson(it)) }
        out.put("subtasks", subs)
        val tags = JSONArray()
        repo.listTagNames(id).forEach { tags.put(it) }
        out.put("tags", tags)
        return out
    }

    private suspend fun createTask(args: JSONObject): JSONObject {
        // The title is trimmed first, so a title made only of spaces fails the next check.
        val title = args.optString("title", "").trim()
        require(title.isNotEmpty()) { "missing title" }
        // 判断用户是否显式给了 due_time
        val timeGiven = args.optString("due_time", "").trim().isNotEmpty()
        // Gives 0 when due_date is blank. A date with no time lands at 23:59 local time.
        val due = parseLocalMs(args, "due_date", "due_time", defaultTime = "23:59")
        // The start time falls back to 09:00 only when start_date is given; without a date the
        // start is 0.
        val scheduledStart = parseLocalMs(args, "start_date", "start_time", defaultTime = "09:00")
        // 仅截止（有日期无具体时间）时视为全天（终点落日 23:59）
        val allDay = due > 0L && !timeGiven
        // The stored start comes from startAtForDueOnly, which takes the parsed start, the due
        // time, the all-day flag and 60.
        val start = startAtForDueOnly(scheduledStart, due, allDay, 60)
        val now = System.currentTimeMillis()
        val t = Task(
            title = title,
            note = args.optString("note", ""),
            dueAt = due,
            startAt = start,
            isAllDay = allDay,
            priority = args.optInt("priority", Priority.P2.value).coerceIn(0, 3),
            category = args.optString("category", "work"),
            categoryId = args.optLong("category_id", 0L),
            createdAt = now, updatedAt = now
        )
        // A non-positive id from insert is treated as failure, and check turns it into an isError
        // tool result.
        val id = repo.insert(t)
        check(id > 0) { "insert failed" }
        return JSONObject().put("ok", true).put("id", id)
    }

    /**
     * Only keys present in args are applied to a copy of the stored task. If nothing was applied,
     * the call is rejected.
     */
    private suspend fun updateTask(args: JSONObject): JSONObject {
        val id = args.optLong("id", 0)
        val cur = repo.queryById(id) ?: throw IllegalArgumentException("task $id not found")
        var changed = false
        // Changes are made on a copy, so the stored task is only replaced by repo.update below.
        val next = cur.copy()
        // A blank title keeps the old title but still counts as a change.
        if (args.has("title")) { next.title = args.optString("title", cur.title).trim().ifEmpty { cur.title }; changed = true }
        if (args.has("note")) { next.note = args.optString("note", cur.note); changed = true }
        if (args.has("priority")) { next.priority = args.optInt("priority", cur.priority).coerceIn(0, 3); changed = true }
        if (args.has("category")) { next.category = args.optString("category", cur.category); changed = true }
        if (args.has("category_id")) { next.categoryId = args.optLong("category_id", cur.categoryId); changed = true }
        // clear_due takes precedence, and any due_date in the same call is then ignored.
        if (args.optBoolean("clear_due", false)) { next.dueAt = 0L; next.isAllDay = false; changed = true }
        else if (args.optString("due_date", "").isNotBlank()) {
            next.dueAt = parseLocalMs(args, "due_date", "due_time", defaultTime = "23:59")
            // Like createTask, giving a date without due_time makes the task all day at 23:59.
            next.isAllDay = args.optString("due_time", "").isBlank()
            changed = true
        }
        // 此次调用改了截止日期却没给开始时间时，按新的截止重新推算开始时刻（与 createTask 同口径）
        val dueChangedThisCall = args.optBoolean("clear_due", false) || args.optString("due_date", "").isNotBlank()
        // start_time alone, without start_date, is ignored and does not count as a given start.
        val startGiven = args.optBoolean("clear_start", false) || args.optString("start_date", "").isNotBlank()
        if (args.optBoolean("clear_start", false)) { next.startAt = 0L; changed = true }
        else if (args.optString("start_date", "").isNotBlank()) {
            next.startAt = parseLocalMs(args, "start_date", "start_time", defaultTime = "09:00")
            changed = true
        }
        if (dueChangedThisCall && !startGiven) {
            next.startAt = startAtForDueOnly(next.startAt, next.dueAt, next.isAllDay, 60)
        }
        // A call with only id, or with clear_start and clear_due both false and nothing else,
        // fails here.
        require(changed) { "nothing to update（请至少给出一个字段）" }
        next.updatedAt = System.currentTimeMillis()
        // update returning false becomes an "update failed" isError result.
        check(repo.update(next)) { "update failed" }
        return JSONObject().put("ok", true).put("id", id)
    }

    private suspend fun completeTask(args: JSONObject): JSONObject {
        val id = args.optLong("id", 0)
        val done = args.optBoolean("done", true)
        // setDone returning false is reported as task not found. done defaults to true, so
        // done=false reopens a task.
        require(repo.setDone(id, done, System.currentTimeMillis())) { "task $id not found" }
        return JSONObject().put("ok", true).put("id", id).put("done", done)
    }

    /**
     * Moves a task's due date to a keyword day or to a YYYY-MM-DD date, and shifts its start by
     * the same amount.
     */
    private suspend fun deferTask(args: JSONObject): JSONObject {
        val id = args.optLong("id", 0)
        val to = args.optString("to", "").trim()
        require(to.isNotEmpty()) { "missing to" }
        val cur = repo.queryById(id) ?: throw IllegalArgumentException("task $id not found")
        // Local midnight today is the base for the three keyword targets.
        val todayStart = java.util.Calendar.getInstance().apply { set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0); set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0) }
        // targetMs is always midnight of the target day. An explicit date is parsed with hour and
        // minute set to 0.
        val targetMs = when (to) {
            "tomorrow" -> todayStart.timeInMillis + DAY_MS
            "day_after_tomorrow" -> todayStart.timeInMillis + 2 * DAY_MS
            "next_week" -> todayStart.timeInMillis + 7 * DAY_MS
            else -> { val (y, mo, d) = parseDate(to) ?: throw IllegalArgumentException("invalid to: $to"); localMs(y, mo, d, 0, 0) }
        }
        // A timed task keeps its hour and minute on the new day; for example, due 14:30 deferred
        // to tomorrow becomes tomorrow 14:30. All-day and undated tasks take the else branch.
        val newDue = if (cur.dueAt > 0L && !cur.isAllDay) {
            // 有具体时间：保留原时分，换到目标日期
            val old = java.util.Calendar.getInstance().apply { timeInMillis = cur.dueAt }
            // Only the year, month and day are read from the target, and seconds and milliseconds
            // are reset.
            val t = java.util.Calendar.getInstance().apply { timeInMillis = targetMs }
            java.util.Calendar.getInstance().apply {
                set(t.get(java.util.Calendar.YEAR), t.get(java.util.Calendar.MONTH), t.get(java.util.Calendar.DAY_OF_MONTH),
                   old.get(java.util.Calendar.HOUR_OF_DAY), old.get(java.util.Calendar.MINUTE), 0)
                set(java.util.Calendar.MILLISECOND, 0)
            }.timeInMillis
        } else {
            // 全天任务：落到目标日 23:59
            targetMs + 23 * 3600_000L + 59 * 60_000L
        }
        // The start moves with the due date; a task with no date becomes all day on the target day.
        val allDay = cur.isAllDay || cur.dueAt == 0L
        // Keeps the gap between start and due. A start one hour before a 14:30 due stays one hour
        // before the new due. Without both a start and a due, the start passed on is 0.
        val shiftedStart = if (cur.startAt > 0L && cur.dueAt > 0L) cur.startAt + (newDue - cur.dueAt) else 0L
        val newStart = startAtForDueOnly(shiftedStart, newDue, allDay, 60)
        // The copy changes only the due, start, all-day flag and update time, and leaves every
        // other field as stored.
        val next = cur.copy(dueAt = newDue, startAt = newStart, isAllDay = allDay, updatedAt = System.currentTimeMillis())
        check(repo.update(next)) { "update failed" }
        return JSONObject().put("ok", true).put("id", id).put("newDueAt", newDue)
    }

    /**
     * Combines repository counts as of now. Open means total minus done, both overall and per
     * category.
     */
    private suspend fun getStats(): JSONObject {
        val now = System.currentTimeMillis()
        val s = repo.countSummary(now)
        val cats = JSONObject()
        // Categories are keyed by name, so two categories with the same name leave only the last
        // count in the map.
        repo.countByCategory().forEach { cats.put(it.name, it.total - it.done) }
        return JSONObject()
            .put("open", s.total - s.done)
            .put("overdue", s.overdue)
            .put("dueToday", s.today)
            .put("doneTotal", s.done)
            .put("openByCategory", cats)
            .put("now", now)
    }

    /**
     * Lists each category as id, name, color and sort, in the order the repository returns them.
     */
    private suspend fun listCategories(): JSONArray {
        val arr = JSONArray()
        repo.listCategories().forEach {
            arr.put(JSONObject().put("id", it.id).put("name", it.name).put("color", it.color).put("sort", it.sort))
        }
        return arr
    }

    // ---------- 工具定义（JSON Schema）----------

    private fun toolDefs(): JSONArray {
        // Local helper for a schema property that has only a type. The property lists below are
        // what clients see, so they must stay in step with the keys each tool reads.
        fun prop(type: String) = JSONObject().put("type", type)
        // The entries are in the same order as the names handled in callTool, and each required
        // list names the keys a tool cannot do without.
        return JSONArray()
            .put(
                JSONObject().put("name", "list_tasks")
                    .put("description", "列出任务。view: all(默认)/today/week/overdue/scheduled；status: open(默认)/done/all；limit 默认 50、上限 200。时间字段为 Unix 毫秒（本地时区），dueAt=0 表示无日期。")
                    .put("inputSchema", JSONObject().put("type", "object").put("properties", JSONObject()
                        .put("view", JSONObject().put("type", "string").put("enum", JSONArray().put("all").put("today").put("week").put("overdue").put("scheduled")))
                        .put("status", JSONObject().put("type", "string").put("enum", JSONArray().put("open").put("done").put("all")))
                        .put("limit", JSONObject().put("type", "integer").put("minimum", 1).put("maximum", 200))
                        .put("category", JSONObject().put("type", "string")))))
            .put(
                JSONObject().put("name", "get_task")
                    .put("description", "取单条任务详情（含子任务与标签）。")
                    .put("inputSchema", JSONObject().put("type", "object").put("properties", JSONObject().put("id", prop("integer"))).put("required", JSONArray().put("id"))))
            .put(
                JSONObject().put("name", "create_task")
                    .put("description", "新建任务。必填 title；可给 due_date(YYYY-MM-DD)/due_time(HH:MM，缺省为全天 23:59)/note/priority(0..3)/category/category_id/start_date/start_time。")
                    .put("inputSchema", JSONObject().put("type", "object").put("properties", JSONObject()
                        .put("title", prop("string")).put("note", prop("string")).put("due_date", prop("string")).put("due_time", prop("string"))
                        .put("priority", prop("integer")).put("category", prop("string")).put("category_id", prop("integer"))
                        .put("start_date", prop("string")).put("start_time", prop("string")))
                        .put("required", JSONArray().put("title"))))
            .put(
                JSONObject().put("name", "update_task")
                    .put("description", "更新任务字段（只改给出的项）。clear_due/clear_start 置真可清空日期 / 开始时刻。")
                    .put("inputSchema", JSONObject().put("type", "object").put("properties", JSONObject()
                        .put("id", prop("integer")).put("title", prop("string")).put("note", prop("string"))
                        .put("due_date", prop("string")).put("due_time", prop("string")).put("clear_due", prop("boolean"))
                        .put("start_date", prop("string")).put("start_time", prop("string")).put("clear_start", prop("boolean"))
                        .put("priority", prop("integer")).put("category", prop("string")).put("category_id", prop("integer")))
                        .put("required", JSONArray().put("id"))))
            .put(
                JSONObject().put("name", "complete_task")
                    .put("description", "标记完成 / 取消完成。")
                    .put("inputSchema", JSONObject().put("type", "object").put("properties", JSONObject().put("id", prop("integer")).put("done", prop("boolean")))
                        .put("required", JSONArray().put("id"))))
            .put(
                JSONObject().put("name", "defer_task")
                    .put("description", "推迟任务截止日。to: tomorrow / day_after_tomorrow / next_week / YYYY-MM-DD。有具体时间的保留时分；全天任务落目标日 23:59。")
                    .put("inputSchema", JSONObject().put("type", "object").put("properties", JSONObject().put("id", prop("integer")).put("to", prop("string")))
                        .put("required", JSONArray().put("id").put("to"))))
            .put(
                JSONObject().put("name", "get_stats")
                    .put("description", "汇总：未完成 / 已逾期 / 今日到期 / 已完成 / 按分类分布。")
                    .put("inputSchema", JSONObject().put("type", "object").put("properties", JSONObject())))
            .put(
                JSONObject().put("name", "list_categories")
                    .put("description", "分类列表。")
                    .put("inputSchema", JSONObject().put("type", "object").put("properties", JSONObject())))
    }

    // ---------- 时间辅助（本地时区）----------

    private fun parseDate(s: String): Triple<Int, Int, Int>? {
        // 预期 "YYYY-MM-DD"：用正则精确匹配，"2026-6-1" / "2026-06-12junk" 等不算合法日期
        val m = Regex("""^(\d{4})-(\d{2})-(\d{2})$""").find(s.trim()) ?: return null
        // The values are returned as written, with the month 1-based; localMs converts it for
        // Calendar.
        return Triple(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
    }

    /**
     * The hour may have one or two digits, so "9:05" is accepted, but minutes need exactly two
     * digits.
     */
    private fun parseHhMm(s: String): Pair<Int, Int>? {
        // 预期 "HH:MM"，逐段校验范围，"25:00" / "12:60" 这类无效时刻拒绝
        val m = Regex("""^(\d{1,2}):(\d{2})$""").find(s.trim()) ?: return null
        // The regex alone allows "99:99", so the range check on the next line is what rejects such
        // times.
        val h = m.groupValues[1].toInt(); val mi = m.groupValues[2].toInt()
        return if (h in 0..23 && mi in 0..59) Pair(h, mi) else null
    }

    /**
     * Calendar months start at 0, hence mo - 1. Seconds and milliseconds are zeroed, so equal
     * inputs give equal epoch values.
     */
    private fun localMs(y: Int, mo: Int, d: Int, h: Int, mi: Int): Long =
        java.util.Calendar.getInstance().apply {
            set(y, mo - 1, d, h, mi, 0); set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis

    /**
     * Returns 0 for a blank date, which callers store as "no date". A time with no date is
     * therefore ignored.
     */
    private fun parseLocalMs(args: JSONObject, dateKey: String, timeKey: String, defaultTime: String): Long {
        val dateStr = args.optString(dateKey, "").trim()
        if (dateStr.isEmpty()) return 0L
        // An invalid date or time throws IllegalArgumentException, which callTool reports with the
        // offending key and value.
        val (y, mo, d) = parseDate(dateStr) ?: throw IllegalArgumentException("invalid $dateKey: $dateStr（应为 YYYY-MM-DD）")
        // The default time is used only when the time key is blank, and it is checked by parseHhMm
        // like any other time.
        val timeStr = args.optString(timeKey, "").trim().ifEmpty { defaultTime }
        val (h, mi) = parseHhMm(timeStr) ?: throw IllegalArgumentException("invalid $timeKey: $timeStr（应为 HH:MM）")
        return localMs(y, mo, d, h, mi)
    }

    /**
     * Truncates an instant to 00:00:00.000 of the same local day.
     */
    private fun dayStart(now: Long): Long =
        java.util.Calendar.getInstance().apply {
            timeInMillis = now
            set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis

    /** 本周（周一起，ISO）[周一00:00, 下周一00:00) */
    private fun weekRange(now: Long): Pair<Long, Long> {
        // The calendar is first truncated to local midnight of the current day.
        val c = java.util.Calendar.getInstance().apply {
            timeInMillis = now
            set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
            firstDayOfWeek = java.util.Calendar.MONDAY
        }
        // 把日历拨到本周一 00:00（MONDAY=2..SUNDAY=1，((dow-MONDAY+7)%7) 即回退到周一的天数）
        val dow = c.get(java.util.Calendar.DAY_OF_WEEK)
        // Steps back to Monday. For Wednesday, DAY_OF_WEEK is 4, so (4 - 2 + 7) % 7 = 2 days back.
        // For Sunday it is 1, so (1 - 2 + 7) % 7 = 6 days back.
        c.add(java.util.Calendar.DAY_OF_MONTH, -((dow - java.util.Calendar.MONDAY + 7) % 7))
        val start = c.timeInMillis
        // The end is 7 × DAY_MS after Monday's start.
        return start to (start + 7 * DAY_MS)
    }

    private companion object {
        /**
         * 24 × 60 × 60 × 1000 milliseconds, one calendar day as a fixed length.
         */
        const val DAY_MS = 86_400_000L
    }
}
