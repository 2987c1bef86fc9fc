/*
 * Tests pure rule functions with no database or Android state, each measured against one fixed
 * instant, Wednesday 2024-05-15 10:00 in Dates.zone. Every expected value is built with
 * Dates.dayAt, addDays and startOfDay from that instant, so the assertions hold for whatever zone
 * Dates.zone names. Day arithmetic in the tests counts from Wednesday: two days on is Friday and
 * five days on is Monday.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the jobs rest on: quick add, repeat, nag, reschedule, plan today, stats, templates, tab bar. */
class CoreRulesTest {
    // Wednesday 2024-05-15 10:00 in the app zone.
    private val now = Dates.dayAt(java.time.LocalDate.of(2024, 5, 15).atStartOfDay(Dates.zone).toInstant().toEpochMilli(), 10, 0)
    /**
     * The start of that Wednesday; most expected values are whole-day offsets from it.
     */
    private val today = Dates.startOfDay(now)

    @Test fun quickAddParsesDayTimeAndOffsetAndKeepsPlainText() {
        // The day and time phrase is removed from the title, and matched reports that such a
        // phrase was found.
        val r = parseQuickAdd("明天下午3点 写周报", now)
        assertTrue(r.matched)
        assertEquals("写周报", r.title)
        assertEquals(Dates.dayAt(Dates.addDays(today, 1), 15, 0), r.dueAt)
        assertFalse(r.isAllDay)
        // 中午 1 点 is lunchtime, 13:00.
        assertEquals(Dates.dayAt(Dates.addDays(today, 1), 13, 0), parseQuickAdd("明天中午1点 吃饭", now).dueAt)
        // 晚上 12 点 is midnight, the next 00:00.
        assertEquals(Dates.dayAt(Dates.addDays(today, 1), 0, 0), parseQuickAdd("晚上12点 睡觉", now).dueAt)

        val offset = parseQuickAdd("2小时后 开会", now)
        // A relative offset counts from now itself, not from the day start: 10:00 plus two hours.
        assertEquals(now + 2 * 3_600_000L, offset.dueAt)
        assertEquals("开会", offset.title)

        val allDay = parseQuickAdd("下周一 交报告", now)
        assertTrue(allDay.isAllDay)
        // From Wednesday the 15th, next Monday is the 20th, five days on, and a date given with no
        // time is all day.
        assertEquals(Dates.addDays(today, 5), allDay.dueAt)

        val plain = parseQuickAdd("买牛奶", now)
        assertFalse(plain.matched)
        assertEquals("买牛奶", plain.title)
        // Tag tokens come back without the leading #, and stripping them leaves a trailing space
        // that trim removes.
        assertEquals(listOf("工作"), parseTagTokens("写周报 #工作"))
        assertEquals("写周报", stripTagTokens("写周报 #工作").trim())
    }

    @Test fun repeatRulesRollToTheNextOccurrence() {
        val daily = Task(dueAt = Dates.dayAt(today, 9, 0), repeatRule = "d:1::0")
        // The 09:00 due date of a daily rule rolls to 09:00 on the following day.
        assertEquals(Dates.dayAt(Dates.addDays(today, 1), 9, 0), nextDue(daily, now))
        // Mon/Wed/Fri from a Wednesday due date: next is Friday.
        val weekly = Task(dueAt = Dates.dayAt(today, 9, 0), repeatRule = "w:1:1,3,5:0")
        assertEquals(Dates.dayAt(Dates.addDays(today, 2), 9, 0), nextDue(weekly, now))
        // Every 60 weeks on Wednesday: the next week in the series is 420 days on.
        val rare = Task(dueAt = Dates.dayAt(today, 9, 0), repeatRule = "w:60:3:0")
        // 60 weeks × 7 days is 420 days, since Wednesday is the only weekday listed and the due
        // date is already a Wednesday.
        assertEquals(Dates.dayAt(Dates.addDays(today, 420), 9, 0), nextDue(rare, now))
        // An until date before the next occurrence ends the series.
        val ended = Task(dueAt = Dates.dayAt(today, 9, 0), repeatRule = "d:1::$today")
        // The until is today's start, so the next daily occurrence tomorrow falls after it and
        // nextDue returns 0.
        assertEquals(0L, nextDue(ended, now))
        val rule = parseRepeat("w:2:1,3:0")!!
        assertEquals("w:2:1,3:0", serializeRepeat(rule))
        // An unknown kind letter makes parseRepeat return null.
        assertNull(parseRepeat("x:1::0"))
    }

    @Test fun nagChainArmsBothSlotsAndStopsWhenDone() {
        val due = Dates.dayAt(today, 11, 0)
        val task = Task(id = 7, dueAt = due, remindMinutes = 0, nagMinutes = 10)
        // The last argument is a horizon of 24 hours in milliseconds.
        val plan = planNagChain(task, now, 24 * 3_600_000L)
        assertEquals("arm", plan.action)
        // With remindMinutes 0 and nagMinutes 10, the two nag slots fall 10 and 20 minutes after
        // the 11:00 due time.
        assertEquals(listOf(due + 10 * 60_000L, due + 20 * 60_000L), plan.toPublish.map { it.triggerAt })
        // The notify id encodes the task id, which nagTaskIdOfNotifyId recovers as 7.
        assertEquals(7L, nagTaskIdOfNotifyId(plan.toPublish[0].notifyId))
        val done = planNagChain(task.copy(done = true, nagId2 = 5), now, 24 * 3_600_000L)
        assertEquals("done", done.reason)
        // For a done task the plan arms nothing and cancels the stored nag id 5.
        assertEquals(listOf(5), done.toCancel)
    }

    @Test fun rescheduleChoicesLandOnWholeDays() {
        assertEquals(Dates.addDays(today, 5), Reschedule.nextMonday(now))
        val monday = Dates.addDays(today, -2)
        // One hour into a Monday, nextMonday skips to the following Monday rather than returning
        // the same day.
        assertEquals(Dates.addDays(monday, 7), Reschedule.nextMonday(monday + 3_600_000L))
        // Moving to tomorrow gives an all-day due at tomorrow's start and clears the start to 0.
        val moved = Reschedule.apply(Task(dueAt = now, startAt = now - 60_000L), Reschedule.tomorrow(now), now)
        assertEquals(Dates.addDays(today, 1), moved.dueAt)
        assertTrue(moved.isAllDay)
        assertEquals(0L, moved.startAt)
        // A target of 0 clears the due date to 0.
        assertEquals(0L, Reschedule.apply(Task(dueAt = now), 0L, now).dueAt)
    }

    @Test fun planTodayBucketsAndOrder() {
        val overdue = Task(id = 1, dueAt = Dates.addDays(today, -1))
        val dueToday = Task(id = 2, dueAt = Dates.dayAt(today, 18, 0))
        val undatedImportant = Task(id = 3, priority = 1)
        val undatedMinor = Task(id = 4, priority = 2)
        val later = Task(id = 5, dueAt = Dates.addDays(today, 3))
        val all = listOf(later, undatedMinor, undatedImportant, dueToday, overdue)
        // Overdue, due today and the undated priority 1 task are kept in that order though the
        // input lists them reversed; the undated priority 2 task and the one three days out are
        // left out.
        assertEquals(listOf(1L, 2L, 3L), PlanToday.candidates(all, now).map { it.id })
        val planned = PlanToday.apply(overdue, PlanAction.TOMORROW, now)
        // Planning for tomorrow makes the task all day at tomorrow's start, as Reschedule does.
        assertEquals(Dates.addDays(today, 1), planned.dueAt)
        assertTrue(planned.isAllDay)
    }

    @Test fun statsCountDoneInRangeAndHeatStreak() {
        val tasks = listOf(
            Task(id = 1, done = true, doneAt = now - 3_600_000L),
            Task(id = 2, done = true, doneAt = Dates.addDays(now, -1)),
            Task(id = 3, dueAt = Dates.addDays(today, -1)),
            Task(id = 4, done = true, doneAt = Dates.addDays(now, -30)),
        )
        val week = computeStats(tasks, emptyList(), StatsRange.WEEK, now)
        // Only the tasks done one hour and one day back fall in the week; the one done 30 days
        // back does not.
        assertEquals(2, week.done)
        assertEquals(1, week.pendingOverdue)
        // 2 / 3 matches 2 done over 2 done plus the 1 overdue pending task.
        assertEquals(2.0 / 3.0, week.completionRate!!, 1e-9)
        val heat = heatStatsOf(listOf(now, Dates.addDays(now, -1), Dates.addDays(now, -3)), now)
        // Today and yesterday are consecutive; the gap before three days back ends the streak at
        // 2.
        assertEquals(2, heat.streak)
        assertEquals(2, heat.weekDone) // the Sunday before belongs to last week
        assertEquals(HEAT_DAYS, heat.counts.size)
    }

    @Test fun integrityFindsDuplicatesEmptyTitlesAndOrphans() {
        fun t(id: Long, title: String = "x", parent: Long = 0) =
            IntegrityTask(id, title, 0, 0, false, 0, 1, 1, parent, 2)
        // The duplicate id 1 is reported once, a title of only a space counts as empty, and parent
        // 99 has no row.
        val report = Integrity.check(listOf(t(1), t(1), t(2, " "), t(3, parent = 99)))
        assertFalse(report.ok)
        assertEquals(
            mapOf(Integrity.DUP_ID to listOf(1L), Integrity.EMPTY_TITLE to listOf(2L), Integrity.ORPHAN_PARENT to listOf(3L)),
            report.issues.associate { it.code to it.ids },
        )
        assertTrue(Integrity.check(listOf(t(1))).ok)
    }

    @Test fun templatePayloadRoundTripsAndInstantiatesRelativeDates() {
        // The root is due tomorrow at 14:30; nodeFromTask stores it relative to today so a later
        // instantiation keeps the one-day offset.
        val root = nodeFromTask(Task(title = "周报", dueAt = Dates.dayAt(Dates.addDays(today, 1), 14, 30), repeatRule = "w:1:5:0"), listOf("工作"), today)
        val sub = nodeFromTask(Task(title = "收集数据"), emptyList(), today)
        val payload = buildPayload(root, listOf(sub, sub.copy(title = "写总结")), now)
        val parsed = parseTemplatePayload(serializeTemplate(payload))
        assertEquals(payload, parsed.payload)
        val later = Dates.addDays(now, 10)
        val plan = planInstantiate(parsed.payload!!, later)
        // Three is the root plus its two subtasks.
        assertEquals(3, plan.count)
        // Instantiated ten days later, the root lands one day after that later day, still at
        // 14:30.
        assertEquals(Dates.dayAt(Dates.addDays(Dates.startOfDay(later), 1), 14, 30), plan.root.dueAt)
        assertEquals(listOf("收集数据", "写总结"), plan.subs.map { it.title })
        // A payload missing the expected fields yields TPL_PARSE_CORRUPT instead of throwing.
        assertEquals(TPL_PARSE_CORRUPT, parseTemplatePayload("{\"format\":1}").status)
    }

    @Test fun tabbarSlotsFollowPrefsAndRejectBadValues() {
        assertEquals(listOf("today", "quadrant", "list", "calendar", "mine"), tabbarItems().map { it.id })
        // encode and parseTabbarPrefs round trip, and the chosen tabs take the middle slots.
        val focus = parseTabbarPrefs(TabbarPrefs(TAB_CALENDAR, TAB_FOCUS).encode())
        assertEquals(listOf("today", "calendar", "list", "focus", "mine"), tabbarItems(focus).map { it.id })
        // TAB_NONE leaves its slot empty, giving four items.
        assertEquals(4, tabbarItems(TabbarPrefs(TAB_QUADRANT, TAB_NONE)).size)
        // This combination is rejected as a whole and falls back to the default prefs, just as
        // text that is not JSON does.
        assertEquals(TabbarPrefs(), parseTabbarPrefs("{\"slot4\":\"focus\",\"slot5\":\"quadrant\"}"))
        assertEquals(TabbarPrefs(), parseTabbarPrefs("not json"))
    }

    @Test fun weekLayoutPlacesDaysAndLabelsTheRange() {
        val monday = Dates.startOfWeek(now)
        // Monday is index 0, so Wednesday is 2.
        assertEquals(2, dayIndexOf(now, monday))
        assertEquals("2024年5月13日 – 5月19日", weekRangeLabel(monday))
    }
}
