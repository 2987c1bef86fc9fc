/*
 * Checks the calendar-facing formats against each other: ICS text is parsed and its recurrence
 * expanded, tasks are exported to CSV, Markdown, ICS and a JSON backup that Importer must validate
 * back to the same tasks, malformed backups map to fixed error codes, and lunar dates are read
 * from the shipped table. Lunar.install runs once per class before any test, because the lunar
 * assertions depend on the state it loads.
 */
package com.bradelor.ordo.core

import com.bradelor.ordo.model.Task
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

/** ICS parse/expand, the exports, backup validation and the shipped lunar table. */
class CalendarFormatsTest {
    companion object {
        /**
         * The asset path is relative, so the test must run with the module directory as its
         * working directory.
         */
        @BeforeClass @JvmStatic fun installLunar() = Lunar.install(File("src/main/assets/lunar-table.json").readText())
    }

    private val shanghai = ZoneId.of("Asia/Shanghai")

    @Test fun icsParsesFoldedUtcAllDayAndExpandsWeeklyRule() {
        // The line that starts with two spaces is a folded continuation: unfolding drops the CRLF
        // and one space, giving "Team sync". The VALARM carries its own SUMMARY, which must not
        // replace the event's.
        val ics = "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nUID:a1\r\nSUMMARY:Team\r\n  sync\r\nDTSTART:20240506T010000Z\r\n" +
            "RRULE:FREQ=WEEKLY;BYDAY=MO,WE;COUNT=3\r\nBEGIN:VALARM\r\nSUMMARY:ignored\r\nEND:VALARM\r\nEND:VEVENT\r\n" +
            "BEGIN:VEVENT\r\nUID:b2\r\nSUMMARY:Holiday\r\nDTSTART;VALUE=DATE:20240501\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
        val events = IcsParser.parse(ics, shanghai)
        assertEquals(listOf("Team sync", "Holiday"), events.map { it.summary })
        val team = events[0]
        assertEquals(java.time.Instant.parse("2024-05-06T01:00:00Z").toEpochMilli(), team.startMs)
        // The trailing Z on DTSTART gives the event the UTC zone rather than the zone handed to
        // parse.
        assertEquals(ZoneOffset.UTC, team.zone)
        assertTrue(events[1].allDay)
        // A DATE-only start is placed at local midnight in the zone handed to parse, here
        // Shanghai.
        assertEquals(LocalDate.of(2024, 5, 1).atStartOfDay(shanghai).toInstant().toEpochMilli(), events[1].startMs)
        val from = team.startMs
        val days = IcsParser.expand(team, from, from + 30 * DAY_MS)
            .map { java.time.Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString() }
        // BYDAY=MO,WE with COUNT=3 from Monday 6 May yields the 6th, 8th and 13th; the count stops
        // the series long before the 30-day window ends.
        assertEquals(listOf("2024-05-06", "2024-05-08", "2024-05-13"), days)
    }

    @Test fun exportsCarryEveryTaskAndTheBackupValidates() {
        val due = Dates.dayAt(Dates.startOfDay(System.currentTimeMillis()), 9, 30)
        val tasks = listOf(
            Task(id = 1, title = "写周报", dueAt = due, createdAt = 1, updatedAt = 2),
            Task(id = 2, title = "买菜, \"快\"", done = true, doneAt = due, createdAt = 1, updatedAt = 2),
        )
        val csv = toCsv(tasks, emptyList())
        // The CSV starts with a UTF-8 byte order mark.
        assertTrue(csv.startsWith("\uFEFF"))
        // A field holding a comma or quote is wrapped in quotes and each inner quote is doubled.
        assertTrue(csv.contains("\"买菜, \"\"快\"\"\""))
        assertTrue(toMarkdown(tasks, emptyList(), due).contains("写周报"))
        val ics = exportIcs(tasks, due)
        // The filter keeps the check to this one title, whatever else the ICS export emits.
        assertEquals(listOf("写周报"), IcsParser.parse(ics.text).map { it.summary }.filter { it == "写周报" })

        val json = toJson(buildState(tasks, emptyList(), emptyList(), due, "0.31.1"))
        // !! fails if validation rejects the backup; skipped at 0 shows no task was dropped.
        val back = Importer.validate(json, due)!!
        assertEquals(tasks.map { it.title }, back.tasks.sortedBy { it.id }.map { it.title })
        assertEquals(0, back.skipped)
    }

    @Test fun backupErrorCodes() {
        // E1 covers both a root that is not an object and text that is not JSON; the next lines
        // give a foreign format E2, an unknown version E3 and a tasks field that is not an array
        // E4.
        assertEquals("E1", Importer.parseRoot("[1,2]").errorCode)
        assertEquals("E1", Importer.parseRoot("{oops").errorCode)
        assertEquals("E2", Importer.parseRoot("{\"format\":\"other\"}").errorCode)
        assertEquals("E3", Importer.parseRoot("{\"format\":\"ordo-backup\",\"version\":2}").errorCode)
        assertEquals("E4", Importer.parseRoot("{\"format\":\"ordo-backup\",\"version\":1,\"tasks\":{}}").errorCode)
        // validate returns null for unreadable input instead of an error code.
        assertNull(Importer.validate("{oops", 0L))
    }

    @Test fun lunarConversionsAndSolarTermsFromTheShippedTable() {
        val spring = Lunar.solarToLunar(2024, 2, 10)!!
        assertEquals(Triple(2024, 1, 1), Triple(spring.y, spring.m, spring.d))
        // 2023 has a leap second month; its first day is 2023-03-22.
        val leap = Lunar.lunarToSolar(2023, 2, 1, leap = true)!!
        assertEquals(LocalDate.of(2023, 3, 22), LocalDate.of(leap.y, leap.m, leap.d))
        // A negative month marks a leap month, here the leap second month.
        assertEquals(-2, Lunar.solarToLunar(2023, 3, 22)!!.m)
        assertEquals("立春", Lunar.jieqiOf(2024, 2, 4))
        assertEquals("冬至", Lunar.jieqiOf(2024, 12, 21))
        // jieqiOf returns null on any day that is not a solar term.
        assertNull(Lunar.jieqiOf(2024, 2, 5))
        // 八月十五 after 2024-06-01 is 2024-09-17.
        val mid = Lunar.nextLunarOccurrence(8, 15, false, LocalDate.of(2024, 6, 1))!!
        assertEquals(LocalDate.of(2024, 9, 17), LocalDate.of(mid.solar.y, mid.solar.m, mid.solar.d))
        // 1899 lies outside what the table covers, so conversion returns null.
        assertNull(Lunar.solarToLunar(1899, 6, 1))
    }
}
