/*
 * Returns whatever repo.countRemindable() yields, suspending until the repository answers.
 */
package com.bradelor.ordo.ui.habit

internal suspend fun HabitViewModel.countRemindable(): Int = repo.countRemindable()
