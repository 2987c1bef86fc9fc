package com.bradelor.ordo.model

// 任务-标签 关联：任务 id、标签 id 及标签名称与颜色。
data class TaskTag(val taskId: Long, val tagId: Long, val name: String, val color: String)
