package com.bradelor.ordo.data

import com.bradelor.ordo.data.entity.HabitEntity
import com.bradelor.ordo.model.Habit

/**
 * Only 1 reads as archived; any other stored value means false.
 */
fun HabitEntity.toHabit() = Habit(id, name, freq, color, remindMinutes, archived == 1, createdAt, reminderId)
fun Habit.toEntity() = HabitEntity(id, name, freq, color, remindMinutes, if (archived) 1 else 0, createdAt, reminderId)
