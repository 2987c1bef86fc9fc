package com.bradelor.ordo.core

/**
 * 周视图坐标系的纯数据：视口、网格区域、小时高度与叠放参数。
 */
data class WeekGeo(
    val viewportWidth: Double,
    val viewportHeight: Double,
    val gutterWidth: Double,
    val columnWidth: Double,
    val gridLeft: Double,
    val gridRight: Double,
    val gridTop: Double,
    val gridHeight: Double,
    val gridBottom: Double,
    val contentHeight: Double,
    val hourHeight: Double,
    val chipHeight: Double,
    val stackStep: Double,
    val maxStack: Int,
    val startHour: Int,
    val endHour: Int,
    val dayCount: Int,
)
