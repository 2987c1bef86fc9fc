package com.bradelor.ordo.core

/** ICS 导入的一条待导入草稿。 */
data class IcsDraft(
    val marker: String,
    val title: String,
    val note: String,
    val dueAt: Long,
    val allDay: Boolean,
)
