/*
 * Exports the repository's tasks, categories and tags as Markdown, CSV, iCalendar or JSON text
 * written to a content URI, and imports JSON text back through Importer. Import first checks the
 * file size, then reads the text, checks its UTF-8 size and passes it to Importer with a store
 * that wraps the repository. The store's callback cancels reminders by id. importMessage turns the
 * resulting status and counts into the user-facing text.
 */
package com.bradelor.ordo.ui.mine

import android.content.Context
import android.net.Uri
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.core.ImportResult
import com.bradelor.ordo.core.Importer
import com.bradelor.ordo.core.RepoImportStore
import com.bradelor.ordo.core.buildState
import com.bradelor.ordo.core.exportIcs
import com.bradelor.ordo.core.toCsv
import com.bradelor.ordo.core.toJson
import com.bradelor.ordo.core.toMarkdown
import com.bradelor.ordo.io.ImportExportIo
import com.bradelor.ordo.remind.ReminderScheduler

/** 数据 IO：导出与导入。 */
object MineData {

    /** 导出 = 整块数据转文本。 */
    suspend fun buildExportText(kind: String, now: Long): String {
        val repo = ServiceLocator.repo
        val tasks = repo.queryAllForExport()
        val cats = repo.listCategories()
        // Any kind other than md, csv or ics, including unknown ones, takes the JSON branch.
        return when (kind) {
            "md" -> toMarkdown(tasks, repo.loadAllTaskTags(), now, cats)
            "csv" -> toCsv(tasks, repo.loadAllTaskTags(), cats)
            "ics" -> exportIcs(tasks, now).text
            else -> { // "json"
                // Only the JSON branch uses the tag list and the raw task-tag links.
                val tags = repo.listTags()
                toJson(buildState(tasks, tags, repo.loadAllTaskTagsRaw(), now, "0.31.1", cats))
            }
        }
    }

    /** 导出链路 = 构文 → 写文件。写入失败返回 false。 */
    suspend fun exportTo(context: Context, uri: Uri, kind: String): Boolean {
        // One timestamp is shared by every part of the export.
        val now = System.currentTimeMillis()
        val txt = buildExportText(kind, now)
        return ImportExportIo.writeText(context, uri, txt)
    }

    /**
     * 导入链路 = 读文件 → 导入文本。读取失败返回 ReadFailed。
     */
    suspend fun importFrom(context: Context, uri: Uri): ImportOutcome {
        // 导入体积上限
        if (sizeOf(context, uri) > IMPORT_MAX_BYTES) return ImportOutcome.TooLarge
        val txt = ImportExportIo.readText(context, uri) ?: return ImportOutcome.ReadFailed
        return importFromText(context, txt)
    }

    /**
     * 文本形式的导入入口。
     */
    suspend fun importFromText(context: Context, text: String): ImportOutcome {
        // The size is checked again here because sizeOf returns -1 when the length is unknown,
        // which passes the earlier check.
        if (text.toByteArray(Charsets.UTF_8).size > IMPORT_MAX_BYTES) return ImportOutcome.TooLarge
        // The callback keeps the application context rather than the caller's context.
        val appContext = context.applicationContext
        val store = RepoImportStore(ServiceLocator.repo) { id ->
            ReminderScheduler.cancelById(appContext, id)
        }
        val result = Importer.importJson(store, text, System.currentTimeMillis(), "0.31.1")
        return ImportOutcome.Done(result)
    }

    /** 拼状态文案。 */
    fun importMessage(result: ImportResult): String = when (result.status) {
        "failed" -> "导入失败，部分数据可能已写入，请重试"  // 数据已改，如实告知
        "failed-rolled-back" -> "导入失败，已回滚到导入前状态"
        "failed-clean" -> "导入失败，未做任何修改"
        "bad-format" -> "文件格式不正确，未做任何修改"
        else -> {
            val c = result.counts
            // For example, 0 added, 0 updated and 5 skipped, with no invalid skips, gives the "no
            // changes" message; any invalid skip falls through to the full counts.
            if (c.added == 0 && c.updated == 0 && c.skipped > 0 && c.skippedInvalid == 0)
                "已导入 · 无需变更（${c.skipped} 条已是最新）"
            else
                "已导入 · 新增 ${c.added} · 更新 ${c.updated} · 跳过 ${c.skipped}"
        }
    }

    /**
     * Returns -1 when the descriptor is null or opening fails; the descriptor's own length can
     * also be -1.
     */
    private fun sizeOf(context: Context, uri: Uri): Long = runCatching {
        context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1
    }.getOrDefault(-1)
}
