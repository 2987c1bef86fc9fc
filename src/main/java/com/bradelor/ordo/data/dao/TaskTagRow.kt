package com.bradelor.ordo.data.dao

/** 任务标签行（批量加载用，供 UI 展示 #标签） */
data class TaskTagRow(val taskId: Long, val tagId: Long, val name: String, val color: String)
