/*
 * Holds a task category with its display name, color, sort position and creation time.
 */
package com.bradelor.ordo.model

data class TaskCategory(
    val id: Long = 0L,
    val name: String = "",
    val color: String = "",
    val sort: Int = 0,
    val createdAt: Long = 0L,
)
