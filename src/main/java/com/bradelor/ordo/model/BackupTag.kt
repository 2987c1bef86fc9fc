package com.bradelor.ordo.model

/** 标签定义 */
data class BackupTag(
    val id: Long = 0,
    val name: String = "",
    val color: String = "brand",
    val createdAt: Long = 0,
)
