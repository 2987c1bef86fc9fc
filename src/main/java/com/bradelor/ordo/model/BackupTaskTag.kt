package com.bradelor.ordo.model

/** 任务-标签关联 */
data class BackupTaskTag(
    val taskId: Long = 0,
    val tagId: Long = 0,
)
