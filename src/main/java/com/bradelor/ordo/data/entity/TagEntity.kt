package com.bradelor.ordo.data.entity

/** A user-defined, colour-tagged label. */
data class TagEntity(
    val id: Long = 0,
    val name: String = "",
    val nameKey: String = "",
    val color: String = "brand",
    val createdAt: Long = 0
)
