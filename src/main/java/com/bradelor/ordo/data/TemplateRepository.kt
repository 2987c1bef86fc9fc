/*
 * Keeps task templates: it saves a root task and its children as a serialized payload, lists,
 * renames, deletes and reorders templates, and turns a template back into tasks. All storage goes
 * through OrdoRepository, while parsing, move planning and instantiation planning come from the
 * core helpers. createFromTask reads the task, its tags and its children, then serializes and
 * inserts them. instantiate parses the payload and plans new tasks. It inserts the root and
 * subtasks in one transaction, then sets tags and, when given a context, schedules a reminder
 * after the transaction.
 */
package com.bradelor.ordo.data

import android.content.Context
import android.util.Log
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.TEMPLATE_MAX
import com.bradelor.ordo.core.TEMPLATE_PAYLOAD_MAX
import com.bradelor.ordo.core.TemplateCreateResult
import com.bradelor.ordo.core.TemplateGenResult
import com.bradelor.ordo.core.TemplateNode
import com.bradelor.ordo.core.TemplateRowView
import com.bradelor.ordo.core.buildPayload
import com.bradelor.ordo.core.canSaveTemplate
import com.bradelor.ordo.core.nodeFromTask
import com.bradelor.ordo.core.normalizeTemplateName
import com.bradelor.ordo.core.parseTemplatePayload
import com.bradelor.ordo.core.planInstantiate
import com.bradelor.ordo.core.planMove
import com.bradelor.ordo.core.planRenumber
import com.bradelor.ordo.core.serializeTemplate
import com.bradelor.ordo.core.templateParseMessage
import com.bradelor.ordo.core.templateSummary
import com.bradelor.ordo.data.entity.TemplateEntity
import com.bradelor.ordo.model.REMIND_NONE
import com.bradelor.ordo.model.Task
import com.bradelor.ordo.model.categoryIdByName
import com.bradelor.ordo.model.createEmptyTask
import com.bradelor.ordo.model.legacyCategoryName
import com.bradelor.ordo.remind.ReminderScheduler
import kotlin.coroutines.cancellation.CancellationException

class TemplateRepository(private val repo: OrdoRepository) {

    suspend fun listTemplates(): List<TemplateEntity> = repo.listTemplates()

    /**
     * A payload whose parse status is not "ok" still gets a row, marked broken and shown with a
     * dash instead of a summary.
     */
    suspend fun rowViews(): List<TemplateRowView> =
        repo.listTemplates().map { e ->
            val p = parseTemplatePayload(e.payload)
            TemplateRowView(
                id = e.id,
                name = e.name,
                summary = if (p.status == "ok") templateSummary(p.payload) else "—",
                broken = p.status != "ok",
            )
        }

    /**
     * A negative count from the store becomes 0 before the conversion to Int.
     */
    suspend fun countTemplates(): Int = repo.countTemplates().coerceAtLeast(0).toInt()

    suspend fun createFromTask(taskId: Long, name: String, now: Long): TemplateCreateResult {
        val task = repo.queryById(taskId) ?: return TemplateCreateResult(false, 0, "not-found", "任务不存在")
        val count = countTemplates()
        // An empty message means the template may be saved
        val block = canSaveTemplate(task.parentId, count, name)
        if (block != "") {
            // The branches are checked in order, so a subtask is reported as "not-root" even when
            // the template count is also at TEMPLATE_MAX.
            val code = when {
                task.parentId != 0L -> "not-root"
                count >= TEMPLATE_MAX -> "limit"
                else -> "failed"
            }
            return TemplateCreateResult(false, 0, code, block)
        }
        // Every node is built against this one start of day taken from now, so the root and its
        // subtasks share the same reference point.
        val todayStart = Dates.startOfDay(now)
        suspend fun toNode(t: Task): TemplateNode =
            nodeFromTask(t, repo.listTagNames(t.id), todayStart)
        val root = toNode(task)
        val subs = repo.queryChildren(task.id).map { toNode(it) }
        val json = serializeTemplate(buildPayload(root, subs, now))
        // The limit applies to the serialized JSON length. An oversized template returns "failed"
        // and nothing is written.
        if (json.length > TEMPLATE_PAYLOAD_MAX)
            return TemplateCreateResult(false, 0, "failed", "内容过大")
        val id = repo.insertTemplate(
            TemplateEntity(
                name = normalizeTemplateName(name),
                payload = json,
                sortOrder = repo.nextTemplateSortOrder(),
                createdAt = now,
                updatedAt = now,
            ),
        )
        // The insert reports failure as a non-positive id.
        if (id <= 0L) {
            Log.w(TAG, "insert template failed")
            return TemplateCreateResult(false, 0, "failed", "存模板失败")
        }
        return TemplateCreateResult(true, id, "ok", "已存为模板")
    }

    suspend fun rename(id: Long, name: String, now: Long): Boolean {
        val n = normalizeTemplateName(name)
        // The emptiness check runs on the normalized name, so a name that normalizes to empty is
        // rejected.
        if (id <= 0 || n.isEmpty()) return false
        return repo.renameTemplate(id, n, now)
    }

    suspend fun remove(id: Long): Boolean = if (id > 0) repo.deleteTemplate(id) else false

    suspend fun move(id: Long, delta: Int, now: Long): Boolean {
        val list = repo.listTemplates()
        // With fewer than two templates there is nothing to reorder, and the call reports success
        // even when id is not in the list.
        if (list.size < 2) return true
        val ids = list.map { it.id }
        val byId = list.associateBy { it.id }
        val idx = ids.indexOf(id)
        if (idx < 0) return false
        val next = planMove(ids, idx, delta)
        // If planMove returns the same order, no rows are written.
        if (ids == next) return true
        var allOk = true
        // Each row is rewritten with its current name and payload, so only sortOrder and updatedAt
        // change. A failed write does not stop the loop, so some rows can be renumbered while
        // others are not. The result is false if any write failed.
        for (step in planRenumber(next)) {
            val row = byId[step.id] ?: continue
            if (!repo.updateTemplate(step.id, row.name, row.payload, step.sortOrder, now)) {
                allOk = false
                Log.w(TAG, "sort write failed: id=${step.id}")
            }
        }
        return allOk
    }

    suspend fun instantiate(id: Long, now: Long, context: Context? = null): TemplateGenResult {
        val entity = repo.getTemplate(id)
            ?: return TemplateGenResult(false, "not-found", 0, 0, "模板不存在")
        val parsed = parseTemplatePayload(entity.payload)
        val tree = parsed.payload
        // The parse status becomes the result code, and templateParseMessage turns it into the
        // user message.
        if (parsed.status != "ok" || tree == null) {
            return TemplateGenResult(false, parsed.status, 0, 0, templateParseMessage(parsed.status))
        }
        val plan = planInstantiate(tree, now)
        val cats = repo.listCategories()
        val root = createEmptyTask(now).apply {
            title = plan.root.title
            note = plan.root.note
            dueAt = plan.root.dueAt
            isAllDay = plan.root.isAllDay
            remindMinutes = plan.root.remindMinutes
            priority = plan.root.priority
            category = plan.root.category
            // The category id is looked up by name. A null legacy name is looked up as an empty
            // string.
            categoryId = categoryIdByName(cats, legacyCategoryName(plan.root.category) ?: "")
            repeatRule = plan.root.repeatRule
        }
        var rootId = 0L
        val subIds = ArrayList<Long>(plan.subs.size)
        // A failed root insert reports "failed", and a failed subtask insert reports
        // "rolled-back". Both paths throw AbortTx so the transaction undoes every insert.
        var failStatus = "rolled-back"
        try {
            // AbortTx rolls back the whole insert of root and subtasks
            repo.inTransaction {
                rootId = repo.insert(root)
                if (rootId <= 0L) {
                    failStatus = "failed"
                    throw AbortTx()
                }
                // root keeps its new id so the later reminder sync and setReminderId work on the
                // stored task.
                root.id = rootId
                for (sub in plan.subs) {
                    val t = createEmptyTask(now).apply {
                        title = sub.title
                        note = sub.note
                        dueAt = sub.dueAt
                        isAllDay = sub.isAllDay
                        priority = sub.priority
                        category = sub.category
                        categoryId = categoryIdByName(cats, legacyCategoryName(sub.category) ?: "")
                        parentId = rootId
                    }
                    val sid = repo.insert(t)
                    if (sid <= 0L) {
                        failStatus = "rolled-back"
                        throw AbortTx()
                    }
                    subIds.add(sid)
                }
            }
        } catch (_: AbortTx) {
            val msg = if (failStatus == "failed") "生成失败" else "生成失败，已撤销"
            return TemplateGenResult(false, failStatus, 0, 0, msg)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w(TAG, "instantiate failed", e)
            return TemplateGenResult(false, "rolled-back", 0, 0, "生成失败，已撤销")
        }
        // Tags are written after the transaction. A failure here is only logged, and the result
        // still reports success.
        if (!repo.setTaskTags(rootId, plan.root.tags, now)) Log.w(TAG, "root tags failed: $rootId")
        // subIds holds ids in the same order as plan.subs, so index i pairs each new subtask with
        // its planned tags.
        for ((i, sid) in subIds.withIndex()) {
            if (!repo.setTaskTags(sid, plan.subs[i].tags, now)) Log.w(TAG, "sub tags failed: $sid")
        }
        if (plan.root.remindMinutes != REMIND_NONE && context != null) {
            val r = ReminderScheduler.syncTask(context, root, now)
            // root.reminderId, as it stands after syncTask, is saved only when the sync reports
            // ok.
            if (r.ok) repo.setReminderId(rootId, root.reminderId)
        }
        // The total counts the root plus the inserted subtasks, so a template with 3 subtasks
        // reports 4.
        val total = 1 + subIds.size
        return TemplateGenResult(true, "ok", rootId, total, "已生成 $total 项")
    }

    private companion object {
        const val TAG = "[TemplateRepository]"
    }
}
