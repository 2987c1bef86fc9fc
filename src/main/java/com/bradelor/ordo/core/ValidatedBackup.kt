package com.bradelor.ordo.core

import com.bradelor.ordo.model.BackupCategory
import com.bradelor.ordo.model.BackupTag
import com.bradelor.ordo.model.BackupTaskTag
import com.bradelor.ordo.model.Task

/**
 * 备份校验的结果：通过校验的任务、分类、标签与任务标签关联。
 */
data class ValidatedBackup(
    val tasks: List<Task>,
    val categories: List<BackupCategory>,
    val tags: List<BackupTag>,
    val taskTags: List<BackupTaskTag>,
    /** 校验时被跳过的条目数量。 */
    val skipped: Int,
)
