package com.bradelor.ordo.core

/** 任务完成状态的一次变更 */
data class DonePatch(val taskId: Long, val done: Boolean, val doneAt: Long, val updatedAt: Long)
