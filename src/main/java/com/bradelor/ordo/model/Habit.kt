/*
 * Habit record with its name length limit, its no-reminder sentinel and a helper that builds new
 * drafts.
 */
package com.bradelor.ordo.model

/** 习惯名称最大长度。 */
const val HABIT_NAME_MAX = 30

/** 未设置提醒时的哨兵值。 */
const val HABIT_REMIND_NONE = -1

/**
 * Defaults leave id at 0 and both remindMinutes and reminderId at -1.
 */
data class Habit(
    val id: Long = 0L,
    val name: String = "",
    val freq: String = "d",
    val color: String = "brand",
    val remindMinutes: Int = HABIT_REMIND_NONE,
    val archived: Boolean = false,
    val createdAt: Long = 0L,
    val reminderId: Int = -1,
)

/** 新建习惯草稿（id=0、未设置提醒、createdAt = [now]）。 */
inline fun createEmptyHabit(now: Long) = Habit(createdAt = now)
