package com.bradelor.ordo.core

/**
 * Geometry for one placed task chip: its day, slot, lane and vertical extent.
 */
data class PlacedChip(
    val taskId: Long,
    val dayIndex: Int,
    val slotIndex: Int,
    val lane: Int,           // the column inside this slot
    val top: Double,
    val height: Double,
)
