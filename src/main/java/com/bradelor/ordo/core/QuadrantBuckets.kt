/*
 * Bundles four quadrant task lists with three integer counts named undone, important and urgent.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task

data class QuadrantBuckets(
    val q1: List<Task>,
    val q2: List<Task>,
    val q3: List<Task>,
    val q4: List<Task>,
    val undone: Int,
    val important: Int,
    val urgent: Int,
)
