package com.bradelor.ordo.remind

/**
 * `Notification.id` / `PendingIntent` requestCode derived only from an entity's own
 * Long id. Disjoint ranges keep the families from clashing; all values fit in a Java int.
 * [familyOf] and the per-family `*IdOf` decoders map a request code back.
 */
object ReminderIds {

    const val ACTION_REMIND = "com.bradelor.ordo.action.REMIND"

    // --- Intent extras ---
    const val EXTRA_TASK_ID = "taskId"
    const val EXTRA_NAG_SLOT = "nagSlot"

    // --- Disjoint id bands ---
    /** Task reminder: requestCode in [100_000_000, 199_999_999]. */
    const val TASK_BASE = 100_000_000

    /** Nag slots per task: slot 2 at offset 2, slot 3 at offset 3 within each stride. */
    const val NAG_STRIDE = 4

    /** Nag band start: requestCode = [NAG_BASE] + taskId × [NAG_STRIDE] + slot,
     * which stays below [HABIT_BASE] for ids up to [NAG_TASK_LIMIT]. */
    const val NAG_BASE = 200_000_000

    /** Habit band: requestCode in [600_000_000, 609_999_999]. */
    const val HABIT_BASE = 600_000_000

    /** Max habit id in the band. */
    const val HABIT_LIMIT = 9_999_999L

    /** Anniversary band: requestCode in [610_000_000, 620_000_000]. */
    const val ANNIV_BASE = 610_000_000

    /** Max anniversary id in the band. */
    const val ANNIV_LIMIT = 9_999_999L

    /** Focus reminder id. */
    const val FOCUS_REMINDER = 620_000_001

    /** Focus-done alert id. */
    const val FOCUS_DONE = 620_000_002

    /** Nag slot: [NAG_SLOT_2] or [NAG_SLOT_3]. */
    const val NAG_SLOT_2 = 2
    const val NAG_SLOT_3 = 3

    /** Sweep alarm id, outside all other bands. */
    const val SWEEP_ID = 700_000_000

    // --- Band limits ---
    const val TASK_LIMIT = 99_999_999L
    /**
     * Kept at 99_999_999 so the highest nag code lands at 599_999_999, just under HABIT_BASE.
     */
    const val NAG_TASK_LIMIT = 99_999_999L

    // --- Sentinel ---
    const val NONE = -1

    /** Intent extra key for the Long entity id. */
    const val EXTRA_ID = "id"

    /** Request code for a task reminder; [NONE] if the id is non-positive or exceeds the band. */
    fun taskRequestCode(taskId: Long): Int {
        if (taskId <= 0L) return NONE
        if (taskId > TASK_LIMIT) return NONE
        // toInt is lossless after the limit check: id 42 gives 100_000_042, and id 99_999_999
        // gives 199_999_999.
        return TASK_BASE + taskId.toInt()
    }

    /** Request code for a nag slot 2/3; [NONE] if id non-positive/over band or slot ∉ {2,3}. */
    fun nagRequestCode(taskId: Long, slot: Int): Int {
        if (taskId <= 0L) return NONE
        if (taskId > NAG_TASK_LIMIT) return NONE
        if (slot != NAG_SLOT_2 && slot != NAG_SLOT_3) return NONE
        // Int math cannot overflow: the largest is 200_000_000 + 99_999_999 × 4 + 3 = 599_999_999.
        // For example, task 42, slot 3 gives 200_000_171.
        return NAG_BASE + taskId.toInt() * NAG_STRIDE + slot
    }

    /** Request code for a habit; [NONE] if non-positive/over band. */
    fun habitRequestCode(habitId: Long): Int {
        if (habitId <= 0L) return NONE
        if (habitId > HABIT_LIMIT) return NONE
        return HABIT_BASE + habitId.toInt()
    }

    /** Request code for an anniversary; [NONE] if non-positive/over band. */
    fun annivRequestCode(id: Long): Int {
        if (id <= 0L) return NONE
        if (id > ANNIV_LIMIT) return NONE
        // Largest code is 619_999_999, below FOCUS_REMINDER.
        return ANNIV_BASE + id.toInt()
    }

    /** Task id for a task request code, or [NONE] if out of band. */
    fun taskIdOf(requestCode: Int): Long {
        // TASK_BASE itself decodes to 0, a value taskRequestCode never produces.
        if (familyOf(requestCode) != Family.TASK) return NONE.toLong()
        return (requestCode - TASK_BASE).toLong()
    }

    /** Nag slot (2 or 3) for a nag request code, or 0 if out of band or invalid slot. */
    fun nagSlotOf(requestCode: Int): Int {
        if (requestCode < NAG_BASE || requestCode >= HABIT_BASE) return 0
        // For example, 200_000_171 gives 171 % 4 = 3.
        val residue = (requestCode - NAG_BASE) % NAG_STRIDE
        return when (residue) {
            NAG_SLOT_2, NAG_SLOT_3 -> residue
            else -> 0 // residues 0/1 are unused.
        }
    }

    /** Task id for a nag request code, or [NONE] if out of band or invalid slot. */
    fun nagTaskIdOf(requestCode: Int): Long {
        val slot = nagSlotOf(requestCode)
        if (slot == 0) return NONE.toLong()
        // Reverse the stride math: (code - NAG_BASE - slot) / NAG_STRIDE = taskId.
        val taskIdAndSlot = requestCode - NAG_BASE - slot
        // (200_000_171 − 200_000_000 − 3) / 4 = 42, and the division is exact once the slot is
        // subtracted.
        return (taskIdAndSlot / NAG_STRIDE).toLong()
    }

    /** Habit id for a habit request code, or [NONE] if out of band. */
    fun habitIdOf(requestCode: Int): Long {
        if (familyOf(requestCode) != Family.HABIT) return NONE.toLong()
        return (requestCode - HABIT_BASE).toLong()
    }

    /** Anniversary id for an anniversary request code, or [NONE] if out of band. */
    fun annivIdOf(requestCode: Int): Long {
        if (familyOf(requestCode) != Family.ANNIV) return NONE.toLong()
        return (requestCode - ANNIV_BASE).toLong()
    }

    /** Family classification. Any request code in [NAG_BASE, HABIT_BASE) is NAG,
     * including the unused residues 0/1 that [nagSlotOf] rejects. */
    fun familyOf(requestCode: Int): Family {
        // NONE (-1) and any code below TASK_BASE fall through to UNKNOWN.
        return when {
            requestCode == SWEEP_ID -> Family.SWEEP
            requestCode >= TASK_BASE && requestCode < NAG_BASE -> Family.TASK
            requestCode >= NAG_BASE && requestCode < HABIT_BASE -> Family.NAG
            requestCode >= HABIT_BASE && requestCode < ANNIV_BASE -> Family.HABIT
            // The upper bound is FOCUS_REMINDER, so 620_000_000 also classifies as ANNIV although
            // annivRequestCode never yields it.
            requestCode >= ANNIV_BASE && requestCode < FOCUS_REMINDER -> Family.ANNIV
            requestCode == FOCUS_REMINDER || requestCode == FOCUS_DONE -> Family.FOCUS
            else -> Family.UNKNOWN
        }
    }

    /** Request-code family an alarm id belongs to (see [familyOf]). */
    enum class Family { TASK, NAG, HABIT, ANNIV, FOCUS, SWEEP, UNKNOWN }
}
