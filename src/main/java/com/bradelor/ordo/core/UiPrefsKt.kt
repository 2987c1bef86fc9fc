@file:JvmName("UiPrefsKt")

package com.bradelor.ordo.core

const val SWIPE_SAME_SIDE_TEXT = "左右滑动不能是同一个动作"

/**
 * The two defaults must differ. Otherwise a default UiPrefs() breaks the rule, and uiPrefsOf would
 * replace the left default during sanitizing.
 */
val DEFAULT_SWIPE_RIGHT: SwipeAction = SwipeAction.COMPLETE

val DEFAULT_SWIPE_LEFT: SwipeAction = SwipeAction.RESCHEDULE

/** Parses a persisted wire string, or null for an unknown value. */
fun swipeActionOf(raw: String?): SwipeAction? = SwipeAction.entries.find { it.wire == raw }

/**
 * Builds UI preferences from persisted wire strings. Missing and unknown
 * values fall back to defaults independently; equal swipe values keep the
 * right-side action and repair the left-side action.
 */
fun uiPrefsOf(
    rightRaw: String?,
    leftRaw: String?,
    reduceMotion: Boolean,
    themeRaw: String? = null,
    nextTaskOngoing: Boolean = false,
    homeTiles: Boolean = true,
    homeTilesCollapsed: Boolean = false,
    todayShowOverdue: Boolean = true,
    todayShowUpcoming: Boolean = true
): UiPrefs = UiPrefs(
    swipeRight = swipeActionOf(rightRaw) ?: DEFAULT_SWIPE_RIGHT,
    swipeLeft = swipeActionOf(leftRaw) ?: DEFAULT_SWIPE_LEFT,
    reduceMotion = reduceMotion,
    themeMode = themeModeOf(themeRaw) ?: DEFAULT_THEME_MODE,
    nextTaskOngoing = nextTaskOngoing,
    homeTiles = homeTiles,
    homeTilesCollapsed = homeTilesCollapsed,
    todayShowOverdue = todayShowOverdue,
    todayShowUpcoming = todayShowUpcoming
).sanitized()
