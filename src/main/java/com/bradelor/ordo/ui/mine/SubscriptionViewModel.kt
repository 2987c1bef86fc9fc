/*
 * Manages calendar subscriptions for a screen. It keeps one state flow holding the list, the
 * loading, saving and busy flags, and a one-shot toast, and it turns user actions into repository
 * calls. An added URL is stored and fetched at once. Pasted calendar text is imported once under a
 * record with an empty URL, so it cannot be refreshed. A refresh fetches with the stored ETag and
 * sends a new body through importText, which parses the events, plans drafts against existing
 * notes, inserts tasks and syncs their reminders. Each action that changes data ends with reload
 * so the list matches the repository.
 */
package com.bradelor.ordo.ui.mine

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.IcsParser
import com.bradelor.ordo.core.icsWindowEnd
import com.bradelor.ordo.core.icsWindowStart
import com.bradelor.ordo.core.planIcsImport
import com.bradelor.ordo.data.entity.SUB_COLORS
import com.bradelor.ordo.data.entity.SUB_NAME_MAX
import com.bradelor.ordo.data.entity.SubscriptionEntity
import com.bradelor.ordo.io.IcsFeedIo
import com.bradelor.ordo.model.createEmptyTask
import com.bradelor.ordo.remind.ReminderScheduler
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 日历订阅 ViewModel。
 *
 * 负责：列出订阅 / 新订阅（URL 或粘贴正文）/ 手动刷新 / 删除。刷新复用
 * [IcsFeedIo.fetch]（带 ETag）+ 共用导入管线 [importText]。
 */
class SubscriptionViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * A toast stays in the state until consumeToast clears it, so the UI shows each message once.
     */
    private val _state = MutableStateFlow(SubscriptionUiState())
    val state: StateFlow<SubscriptionUiState> = _state.asStateFlow()

    /** 重新载入订阅列表。 */
    fun reload() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            // The list is read on the IO dispatcher, and loading is cleared only after the new
            // items arrive.
            val items = withContext(Dispatchers.IO) { ServiceLocator.repo.listSubscriptions() }
            _state.update { it.copy(loading = false, items = items) }
        }
    }

    /**
     * 新增订阅。
     *
     * [rawInput] 为 http(s)/webcal(s) 时记作可刷新订阅并立即拉一次；否则当作粘贴的
     * 日历文本立即导入、不记录地址（不可刷新）。
     * [rawName] 为空且有 URL 时退化用域名。
     */
    fun add(rawName: String, rawInput: String) {
        // Leading and trailing spaces are trimmed first, so input made only of whitespace counts
        // as empty.
        val raw = rawInput.trim()
        if (raw.isEmpty()) {
            _state.update { it.copy(toast = "请填写订阅地址或粘贴日历文本") }
            return
        }
        val isUrl = isUrl(raw)
        // A webcal or webcals address is rewritten to https here, so the stored URL and the name
        // fallback both use the rewritten form.
        val url = if (isUrl) normalizeSubscriptionUrl(raw) else ""
        val finalName = rawName.trim().ifEmpty { if (url.isNotEmpty()) hostOf(url) else "" }
        if (finalName.isEmpty()) {
            _state.update { it.copy(toast = "请填写订阅名称") }
            return
        }
        viewModelScope.launch {
            val count = withContext(Dispatchers.IO) { ServiceLocator.repo.countSubscriptions() }
            // The cap is checked against the repository count inside the coroutine, before saving
            // is set.
            if (count >= MAX_SUBSCRIPTIONS) {
                _state.update { it.copy(toast = "最多添加 $MAX_SUBSCRIPTIONS 条订阅") }
                return@launch
            }
            _state.update { it.copy(saving = true) }
            // The name is cut to SUB_NAME_MAX characters. The branch depends only on whether a URL
            // was recognised.
            if (url.isEmpty()) addByText(finalName.take(SUB_NAME_MAX), raw) else addByUrl(finalName.take(SUB_NAME_MAX), url)
            _state.update { it.copy(saving = false) }
            reload()
        }
    }

    /** 手动刷新一条订阅。 */
    fun refresh(id: Long) {
        if (id <= 0L) return
        viewModelScope.launch {
            doRefresh(id)
            reload()
        }
    }

    /** 依次刷新全部可刷新的订阅（粘贴文本导入的没有地址，跳过）。 */
    fun refreshAll() {
        viewModelScope.launch {
            val ids = withContext(Dispatchers.IO) { ServiceLocator.repo.listSubscriptions() }
                .filter { it.isRefreshable }.map { it.id }
            // Refreshes run one after another. Each one overwrites toast, so after the loop the
            // state holds the last message.
            for (id in ids) doRefresh(id)
            reload()
        }
    }

    /** 删除订阅（已导入的任务保留）。 */
    fun delete(id: Long) {
        if (id <= 0L) return
        viewModelScope.launch {
            // The repository reports success as a boolean, and either case produces a toast.
            val ok = withContext(Dispatchers.IO) { ServiceLocator.repo.deleteSubscription(id) }
            _state.update {
                it.copy(toast = if (ok) "已删除订阅（已导入的任务保留）" else "删除失败，请重试")
            }
            reload()
        }
    }

    /** UI 已展示 toast 后调用，清空一次性消息。 */
    fun consumeToast() = _state.update { it.copy(toast = null) }

    // ---------- 内部实现 ----------

    private suspend fun doRefresh(id: Long) {
        val repo = ServiceLocator.repo
        val sub = withContext(Dispatchers.IO) { repo.getSubscription(id) }
        if (sub == null) {
            _state.update { it.copy(toast = "订阅不存在，可能已被删除") }
            return
        }
        if (!sub.isRefreshable) {
            _state.update { it.copy(toast = "该订阅是粘贴文本导入的，没有可刷新的地址") }
            return
        }
        // busyId marks which row is fetching, and the update at the end resets it to 0.
        _state.update { it.copy(busyId = id) }
        // One timestamp serves as the sync time and as the anchor of the import window.
        val now = System.currentTimeMillis()
        val outcome = withContext(Dispatchers.IO) { IcsFeedIo.fetch(sub.url, sub.etag) }
        val message = withContext(Dispatchers.IO) {
            when (outcome) {
                is IcsFeedIo.FeedOutcome.Failed -> "刷新失败：${outcome.reason}"
                is IcsFeedIo.FeedOutcome.NotModified -> {
                    // 内容未变，只标记同步，不重新导入
                    repo.markSubscriptionSynced(id, now, sub.etag)
                    "无变化"
                }
                is IcsFeedIo.FeedOutcome.Ok -> {
                    // If the import fails, markSubscriptionSynced is not called, so the last sync
                    // time and the old ETag stay.
                    val result = importText(sub.name, outcome.body, now)
                    if (result.error != null) {
                        "刷新失败：${result.error}"
                    } else {
                        // The new ETag is stored only after a successful import, so a later fetch
                        // does not skip content that was never imported.
                        repo.markSubscriptionSynced(id, now, outcome.etag)
                        // resultMessage returns an empty string when nothing was inserted or
                        // truncated.
                        resultMessage(result).ifEmpty { "无变化" }
                    }
                }
            }
        }
        _state.update { it.copy(busyId = 0L, toast = message) }
    }

    /** 新增订阅：URL 模式 → 登记 + 立即拉一次。 */
    private suspend fun addByUrl(name: String, url: String) {
        val repo = ServiceLocator.repo
        // The colour is chosen from the count before this record is inserted.
        val entity = SubscriptionEntity(name = name, url = url, color = nextColor())
        val id = repo.createSubscription(entity)
        if (id <= 0L) {
            _state.update { it.copy(toast = "添加失败，请重试") }
            return
        }
        doRefresh(id)
    }

    /** 新增订阅：粘贴文本模式 → 不可刷新记录，立即导入一次。 */
    private suspend fun addByText(name: String, text: String) {
        val repo = ServiceLocator.repo
        val now = System.currentTimeMillis()
        // Parsing first means no record is created for text without events. importText parses the
        // text again.
        if (IcsParser.parse(text).isEmpty()) {
            _state.update { it.copy(toast = "导入失败：没有解析到有效事件") }
            return
        }
        // lastSyncAt is set to now because the text is imported straight away. The empty url
        // leaves no address to refresh.
        val entity = SubscriptionEntity(
            name = name, url = "", color = nextColor(), lastSyncAt = now,
        )
        val id = repo.createSubscription(entity)
        if (id <= 0L) {
            _state.update { it.copy(toast = "添加失败，请重试") }
            return
        }
        val result = importText(name, text, now)
        val message = when {
            result.error != null -> "导入失败：${result.error}"
            else -> resultMessage(result).ifEmpty { "没有新事件（可能已导入过）" }
        }
        _state.update { it.copy(toast = message) }
    }

    /**
     * 把 ICS 文本导入为任务并同步提醒；[subscriptionName] 作为来源传给 [planIcsImport]。
     */
    private suspend fun importText(
        subscriptionName: String,
        text: String,
        importedAt: Long,
    ): SubscriptionImportOutcome {
        val repo = ServiceLocator.repo
        val parsed = IcsParser.parse(text)
        if (parsed.isEmpty()) return SubscriptionImportOutcome(error = "没有解析到有效事件")
        // The plan compares the events with the notes of existing tasks and keeps a window around
        // importedAt. Drafts beyond the per-run limit are reported in truncated.
        val plan = planIcsImport(
            events = parsed,
            existingNotes = repo.queryAllNotes(),
            subscriptionName = subscriptionName,
            fromMs = icsWindowStart(importedAt),
            toMs = icsWindowEnd(importedAt),
        )
        var inserted = 0
        for (draft in plan.drafts) {
            val task = createEmptyTask(importedAt).also {
                it.title = draft.title
                it.note = draft.note
                it.dueAt = draft.dueAt
                it.isAllDay = draft.allDay
            }
            val id = repo.insert(task)
            // A failed insert is skipped and not counted.
            if (id <= 0L) continue
            task.id = id
            // A failure to sync reminders, or to save the reminder id, is swallowed, so the task
            // still counts as inserted.
            try {
                ReminderScheduler.syncTask(getApplication(), task, importedAt)
                runCatching { repo.setReminderId(task.id, task.reminderId) }
            } catch (_: Throwable) {
                // 提醒同步失败不影响任务入库
            }
            inserted++
        }
        return SubscriptionImportOutcome(inserted, plan.truncated)
    }

    private fun resultMessage(result: SubscriptionImportOutcome): String {
        // For example, 0 inserted with 5 truncated gives the limit message, and 0 with 0 gives an
        // empty string for callers to replace. 3 inserted with 2 truncated gives "新增 3 条" plus the
        // limit note.
        if (result.inserted <= 0) {
            return if (result.truncated > 0) "本次已达单次上限，未新增" else ""
        }
        return buildString {
            append("新增 ${result.inserted} 条")
            if (result.truncated > 0) append("（单次上限 200 条，余下下次刷新）")
        }
    }

    private suspend fun nextColor(): String {
        val count = ServiceLocator.repo.countSubscriptions()
        // Colours cycle by count. With five colours, a count of 7 picks index 2.
        return SUB_COLORS[(count % SUB_COLORS.size).toInt()]
    }

    private fun isUrl(input: String): Boolean {
        return input.startsWith("http://", ignoreCase = true) ||
            input.startsWith("https://", ignoreCase = true) ||
            input.startsWith("webcal://", ignoreCase = true) ||
            input.startsWith("webcals://", ignoreCase = true)
    }

    /** webcal(s):// 改写为 https://，其余原样返回。 */
    private fun normalizeSubscriptionUrl(url: String): String {
        return when {
            url.startsWith("webcal://", ignoreCase = true) -> "https://" + url.substring(9)
            url.startsWith("webcals://", ignoreCase = true) -> "https://" + url.substring(10)
            else -> url
        }
    }

    /**
     * A URI that cannot be parsed, or one without a host, yields an empty string, and add then
     * asks for a name.
     */
    private fun hostOf(url: String): String =
        runCatching { URI(url).host }.getOrNull()?.removePrefix("www.").orEmpty()

    companion object {
        // The limit on stored subscriptions that add enforces and reports in its toast.
        private const val MAX_SUBSCRIPTIONS = 30
    }
}
