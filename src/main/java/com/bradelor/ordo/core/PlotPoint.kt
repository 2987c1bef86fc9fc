package com.bradelor.ordo.core

/** 散点图上的一个点。 */
data class PlotPoint(
    val id: Long,
    val x: Double,
    val y: Double,
    val overdue: Boolean,
    val weight: Int,
    val categoryId: Long,
)
