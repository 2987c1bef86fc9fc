/*
 * Holds one tag's id, display name, lookup key, color token (defaulting to "brand") and creation
 * time.
 */
package com.bradelor.ordo.model

data class Tag(
    val id: Long = 0L,
    val name: String = "",
    val nameKey: String = "",
    val color: String = "brand",
    val createdAt: Long = 0L,
)
