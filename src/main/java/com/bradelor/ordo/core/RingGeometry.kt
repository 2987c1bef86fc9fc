package com.bradelor.ordo.core

/** 进度环的几何参数. */
data class RingGeometry(
    val size: Float,
    val stroke: Float,
    val radius: Float,
    val sweep: Float,
    val ratio: Float,
)
