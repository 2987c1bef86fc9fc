/*
 * Converts between habit entities and domain Habit objects, copying fields in constructor order
 * and mapping the integer archived flag to a boolean.
 */
@file:JvmName("HabitRepositoryKt")

package com.bradelor.ordo.data

import com.bradelor.ordo.data.entity.HabitEntity
import com.bradelor.ordo.model.Habit

// 实体 ↔ 领域模型转换
fun HabitEntity.toHabit() = Habit(id, name, freq, color, remindMinutes, archived == 1, createdAt, reminderId)

/**
 * Archived is stored as 1 or 0, and toHabit reads only 1 as true.
 */
fun Habit.toEntity() = HabitEntity(id, name, freq, color, remindMinutes, if (archived) 1 else 0, createdAt, reminderId)
