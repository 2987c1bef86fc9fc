package com.bradelor.ordo.data

import android.content.Context
import android.util.Log
import com.bradelor.ordo.core.AUTO_BACKUP_KEEP
import com.bradelor.ordo.core.backupCount
import com.bradelor.ordo.core.backupCountText
import com.bradelor.ordo.core.backupFileName
import com.bradelor.ordo.core.backupPrunePlan
import com.bradelor.ordo.core.buildState
import com.bradelor.ordo.core.latestBackupStamp
import com.bradelor.ordo.core.needsAutoBackup
import com.bradelor.ordo.core.toJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Ведёт ротацию последних 7 локальных авто-бэкап json-слепков. Файлы лежат во внутреннем
 * хранилище приложения (`filesDir/auto-backups`). Старые ротируются так, чтобы осталось
 * не больше 7.
 */
object AutoBackupStore {

    private const val TAG = "[AutoBackup]"

    @Volatile private var dir: File? = null

    /**
     * Only the first call sets the directory; later calls keep it.
     */
    fun install(context: Context) {
        if (dir == null) {
            dir = File(context.filesDir, "auto-backups").apply { mkdirs() }
        }
    }

    fun backupDir() = dir

    /** Текущий статус (по именам файлов). */
    fun status(): AutoBackupStatus {
        val d = dir ?: return AutoBackupStatus(0, 0L)
        // A null or failing listing counts as no backups.
        val names = runCatching { d.list()?.toList().orEmpty() }.getOrDefault(emptyList())
        return AutoBackupStatus(backupCount(names), latestBackupStamp(names))
    }

    /** Человекочитаемая сводка для строки статуса в настройках. */
    fun summaryText(): String {
        val s = status()
        return backupCountText(s.count, s.lastAt)
    }

    /**
     * Берёт снимок, если needsAutoBackup говорит, что он нужен, и сразу ротирует до 7 файлов.
     * Best-effort: любая ошибка проглатывается. Возвращает актуальный статус.
     */
    suspend fun runIfNeeded(repo: OrdoRepository, now: Long): AutoBackupStatus = withContext(Dispatchers.IO) {
        val d = dir ?: return@withContext AutoBackupStatus(0, 0L)
        val cur = status()
        // Freshness comes from file names alone, so the database is read only when a backup is
        // due.
        if (!needsAutoBackup(cur.lastAt, now)) return@withContext cur // свежий есть — не дёргаем БД
        try {
            val tasks = repo.queryAllForExport()
            val labels = repo.listTags()
            val taskTags = repo.loadAllTaskTagsRaw()
            val categories = repo.listCategories()
            // Пустые данные не сохраняем: выходим без записи.
            if (tasks.isEmpty() && labels.isEmpty() && taskTags.isEmpty() && categories.isEmpty())
                return@withContext cur
            val text = toJson(buildState(tasks, labels, taskTags, now, "0.31.1", categories))
            // Written before pruning so the listing below includes the new file among the 7 kept.
            File(d, backupFileName(now)).writeText(text)
            backupPrunePlan(d.list()?.toList() ?: emptyList(), AUTO_BACKUP_KEEP)
                .forEach { File(d, it).delete() }
        } catch (e: Throwable) {
            Log.w(TAG, "auto backup skipped: ${e.message}")
        }
        // Re-read from disk so the result reflects the write and deletions.
        status()
    }
}
