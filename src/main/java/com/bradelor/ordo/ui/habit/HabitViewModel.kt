package com.bradelor.ordo.ui.habit

/**
 * Seven hours expressed in minutes: 7 * 60 = 420.
 */
private const val DEFAULT_REMIND_MINUTES = 7 * 60
