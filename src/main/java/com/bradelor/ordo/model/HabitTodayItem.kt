package com.bradelor.ordo.model

/** 今日视图的单个习惯条目（含今日完成状态与连续打卡天数）。 */
data class HabitTodayItem(
    val id: Long,
    val name: String,
    val color: String,
    val freq: String,
    val done: Boolean,
    val streak: Int,
)
