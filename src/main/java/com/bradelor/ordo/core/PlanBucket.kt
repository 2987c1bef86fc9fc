/*
 * Names the triage bucket of a candidate task, which PlanToday ranks as overdue, then today, then
 * undated.
 */
package com.bradelor.ordo.core

enum class PlanBucket {
    OVERDUE,
    TODAY,
    UNDATED,
}
