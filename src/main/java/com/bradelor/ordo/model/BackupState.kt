package com.bradelor.ordo.model

/**
 * JSON 全量备份的顶层容器。
 */
data class BackupState(
    val format: String = BACKUP_FORMAT,
    val version: Int = BACKUP_VERSION,
    val exportedAt: Long = 0L,
    val appVersion: String = "",
    val categories: List<BackupCategory> = emptyList(),
    val tasks: List<BackupTask> = emptyList(),
    val tags: List<BackupTag> = emptyList(),
    val taskTags: List<BackupTaskTag> = emptyList(),
)
