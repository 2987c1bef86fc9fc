package com.bradelor.ordo.core

/**
 * User-configurable UI preferences with defaults.
 * The two swipe actions may not be equal; [sanitized] preserves the right-side
 * action and makes a conflicting left-side action the first alternative.
 */
data class UiPrefs(
    val swipeRight: SwipeAction = DEFAULT_SWIPE_RIGHT,
    val swipeLeft: SwipeAction = DEFAULT_SWIPE_LEFT,
    val reduceMotion: Boolean = false,
    val themeMode: ThemeMode = DEFAULT_THEME_MODE,
    /** Keep the next task ongoing. Off by default. */
    val nextTaskOngoing: Boolean = false,
    /** Show Home summary tiles. On by default. */
    val homeTiles: Boolean = true,
    /** Show Home summary tiles collapsed. Off by default. */
    val homeTilesCollapsed: Boolean = false,
    /** Show the overdue group on Today. On by default. */
    val todayShowOverdue: Boolean = true,
    /** Show the upcoming groups on Today. On by default. */
    val todayShowUpcoming: Boolean = true
) {
    fun swipeAction(fromStart: Boolean): SwipeAction = if (fromStart) swipeRight else swipeLeft

    /**
     * Returns null when the action equals the other side's action, so callers can reject the
     * change and keep their current prefs.
     */
    fun withSwipe(fromStart: Boolean, action: SwipeAction): UiPrefs? {
        val opposite = if (fromStart) swipeLeft else swipeRight
        if (action == opposite) return null
        return if (fromStart) copy(swipeRight = action) else copy(swipeLeft = action)
    }

    /**
     * When both sides match, the left side gets the first other entry in declaration order. For
     * example, COMPLETE/COMPLETE keeps right as COMPLETE.
     */
    fun sanitized(): UiPrefs =
        if (swipeRight != swipeLeft) this
        else copy(swipeLeft = SwipeAction.entries.first { it != swipeRight })
}
