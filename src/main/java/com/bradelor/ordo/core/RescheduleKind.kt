/*
 * Quick reschedule choices, each carrying the label shown to the user.
 */
package com.bradelor.ordo.core

enum class RescheduleKind(val label: String) {
    TODAY("今天"),
    TOMORROW("明天"),
    NEXT_MONDAY("下周"),
}
