/*
 * Holds a day-start timestamp together with an integer count and an integer weight.
 */
package com.bradelor.ordo.core

data class LoadPoint(val dayStart: Long, val count: Int, val weight: Int)
