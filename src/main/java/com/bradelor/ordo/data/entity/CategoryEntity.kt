package com.bradelor.ordo.data.entity

/**
 * Mirrors TaskCategory's fields; see toTaskCategory and toEntity for conversion.
 */
data class CategoryEntity(
    val id: Long = 0,
    val name: String = "",
    val color: String = "",
    val sort: Int = 0,
    val createdAt: Long = 0,
)
