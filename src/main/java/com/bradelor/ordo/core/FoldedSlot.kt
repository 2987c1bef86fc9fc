/*
 * Holds a day index, a slot index and a hidden count together as one immutable value.
 */
package com.bradelor.ordo.core

data class FoldedSlot(val dayIndex: Int, val slotIndex: Int, val hidden: Int)
