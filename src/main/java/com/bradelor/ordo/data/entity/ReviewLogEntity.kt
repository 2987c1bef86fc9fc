package com.bradelor.ordo.data.entity

/**
 * Every field has a default, so it can be built with no arguments.
 */
data class ReviewLogEntity(
    val id: Long = 0,
    val day: Long = 0,
    val note: String = "",
    val createdAt: Long = 0
)
