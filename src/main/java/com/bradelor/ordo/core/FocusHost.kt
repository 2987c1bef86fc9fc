/*
 * Supplies what focus logic needs from its environment. This covers persisting the live session as
 * a JSON string, looking up task titles, checking for, inserting and totaling session records, and
 * publishing or cancelling reminders and completion notifications.
 */
package com.bradelor.ordo.core

interface FocusHost {
    fun loadLive(): String?
    fun saveLive(json: String)
    fun clearLive()
    suspend fun taskTitle(taskId: Long): String?
    suspend fun existsSession(taskId: Long, startAt: Long): Boolean
    suspend fun insertSession(record: FocusRecord): Long
    suspend fun todayMinutes(now: Long): Int
    suspend fun publishReminder(title: String, minutes: Int, triggerAt: Long, now: Long): FocusReminder
    suspend fun notifyDone(title: String, minutes: Int, todayMinutes: Int): Boolean
    suspend fun cancelReminder(reminderId: Int): Boolean
}
