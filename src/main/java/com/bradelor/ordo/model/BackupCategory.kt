package com.bradelor.ordo.model

/** 用户自定义分类 */
data class BackupCategory(
    val id: Long = 0,
    val name: String = "",
    val color: String = "",
    val sort: Int = 0,
)
