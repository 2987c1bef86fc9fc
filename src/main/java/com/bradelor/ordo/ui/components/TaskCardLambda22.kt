/*
 * Wraps a no-argument click action; each invocation hands enabled, onSwipe, task, onExpandToggle
 * and the nullable haptics to taskCardClick22.
 */
package com.bradelor.ordo.ui.components

import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.bradelor.ordo.model.Task

class TaskCardLambda22(
    val enabled: Boolean,
    val onSwipe: (Task) -> Unit,
    val task: Task,
    val onExpandToggle: () -> Unit,
    val haptics: HapticFeedback?,
) : () -> Unit {
    override fun invoke() {
        taskCardClick22(
            enabled, onSwipe, task, onExpandToggle, haptics
        )
    }
}
