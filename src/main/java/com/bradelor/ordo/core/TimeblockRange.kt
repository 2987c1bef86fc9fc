/*
 * Start and due times of one task's block, compared as half-open ranges.
 */
package com.bradelor.ordo.core

data class TimeblockRange(val startAt: Long, val dueAt: Long)
