/*
 * Pairs a local-midnight day start with that day's sorted tasks, as built by groupByDay.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task

data class DayGroup(val dayStart: Long, val tasks: List<Task>)
