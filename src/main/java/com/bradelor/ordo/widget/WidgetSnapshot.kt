package com.bradelor.ordo.widget

/**
 * Single snapshot handed to every widget.
 * One object → consistent data across widgets, one read per render.
 * New fields must default.
 */
data class WidgetSnapshot(
    val v: Int = WIDGET_SNAPSHOT_V,
    val generatedAt: Long = 0,
    /** Local midnight (ms). */
    val dayStart: Long = 0,

    // ---- Tasks (today) ----
    val todayTotal: Int = 0,
    val todayDone: Int = 0,
    val overdueCount: Int = 0,
    /** Id of the next actionable task; 0 when none. */
    val nextTaskId: Long = 0,
    /** Next actionable item title (empty when nothing pending). */
    val nextTitle: String = "",
    /** Epoch-ms due time of the next item; 0 when all-day or none. */
    val nextAt: Long = 0,
    val nextAllDay: Boolean = false,
    /** Next item is the earliest overdue one, not from today. */
    val nextOverdue: Boolean = false,

    // ---- Habits ----
    val habitSupported: Boolean = true,
    val habitScheduled: Int = 0,
    val habitDone: Int = 0,
    val habitStreakMax: Int = 0,
    val habitWeekDone: Int = 0,

    // ---- Focus / timer ----
    val focusSupported: Boolean = true,
    /** "idle" | "running" | "paused" */
    val focusState: String = "idle",
    /** Absolute end (ms) when running; 0 otherwise. */
    val focusEndAt: Long = 0,
    /** Seconds left when paused; 0 otherwise. */
    val focusRemainSec: Long = 0,
    /** 0 = idle or free-session timer; >0 = task-tied. */
    val focusTaskId: Long = 0,
    val focusTaskTitle: String = "",
)
