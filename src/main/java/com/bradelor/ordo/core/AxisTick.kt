package com.bradelor.ordo.core

/**
 * 一根时间轴刻度：[x] 是刻度位置、[label] 是小字标注。
 */
data class AxisTick(val x: Double, val label: String)
