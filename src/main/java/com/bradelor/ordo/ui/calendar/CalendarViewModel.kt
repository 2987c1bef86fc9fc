package com.bradelor.ordo.ui.calendar

// Calendar view modes.
const val CALENDAR_MODE_MONTH = 0
/**
 * Modes are plain ints, so these values must stay distinct.
 */
const val CALENDAR_MODE_WEEK = 1
