package com.bradelor.ordo.data.dao

/** 标签链接原始行：task_tags 的各列 */
data class TagLinkRow(val taskId: Long, val tagId: Long, val createdAt: Long)
