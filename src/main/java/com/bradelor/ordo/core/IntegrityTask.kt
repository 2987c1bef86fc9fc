package com.bradelor.ordo.core

/** Integrity 检查所需的任务字段。 */
data class IntegrityTask(
    val id: Long,
    val title: String,
    val dueAt: Long,
    val startAt: Long,
    val done: Boolean,
    val doneAt: Long,
    val createdAt: Long,
    val updatedAt: Long,
    val parentId: Long,
    val priority: Int,
)
