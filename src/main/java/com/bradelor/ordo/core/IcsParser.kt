package com.bradelor.ordo.core

import java.time.Instant
import java.time.ZoneId

// ICS（iCalendar / RFC 5545）解析与重复事件展开。
object IcsParser {
    // 解析 VEVENT 列表。嵌套子组件（如 VALARM）内的属性不会覆盖 VEVENT 自身的属性；
    // 未闭合的 VEVENT（缺 END:VEVENT）整块丢弃。
    fun parse(text: String, defaultZone: ZoneId = Dates.zone): List<IcsEvent> {
        val out = ArrayList<IcsEvent>()
        var cur: MutableMap<String, IcsProp>? = null
        var depth = 0
        for (line in unfoldIcsLines(text)) {
            val prop = parsePropertyLine(line) ?: continue
            if (prop.name == "BEGIN") {
                // Only a BEGIN:VEVENT outside any open block starts one. BEGIN lines outside a
                // VEVENT, such as VCALENDAR, are ignored.
                if (cur == null && prop.value.equals("VEVENT", ignoreCase = true)) {
                    cur = LinkedHashMap()
                    depth = 0
                    continue
                }
                if (cur != null) depth++
                continue
            }
            if (prop.name == "END") {
                val block = cur ?: continue
                // END:VEVENT closes the block only at depth 0. Ends of nested components just
                // lower the depth.
                if (depth == 0 && prop.value.equals("VEVENT", ignoreCase = true)) {
                    val evt = toEvent(block, defaultZone)
                    // Blocks that toEvent rejects are dropped silently.
                    if (evt != null) out.add(evt)
                    cur = null
                    continue
                }
                if (depth > 0) depth--
                continue
            }
            // For repeated property names, the last one wins.
            if (cur != null && depth <= 0) cur[prop.name] = prop
        }
        return out
    }

    // 把事件展开为 fromMs ≤ t < toMs 的实例 epoch 列表（升序）；最多尝试 4000 步、最多返回 500 个实例。
    fun expand(event: IcsEvent, fromMs: Long, toMs: Long): List<Long> {
        if (toMs <= fromMs || event.startMs <= 0) return emptyList()
        val rrule = parseRrule(event)
            ?: return if (event.startMs >= fromMs && event.startMs < toMs) listOf(event.startMs) else emptyList()
        val start = Instant.ofEpochMilli(event.startMs).atZone(event.zone)
        val out = ArrayList<Long>()
        // 有 COUNT 时须从首个实例起计数；否则直接从 fromMs 附近的下标开始。
        var index = if (rrule.count > 0) 0 else estimateStartIndex(start, rrule, fromMs)
        var steps = 0
        var produced = 0
        while (steps < 4000) {
            steps++
            val occurrence = occurrenceAt(start, rrule, index)
            index++
            if (occurrence == null) continue
            produced++
            if (rrule.count > 0 && produced > rrule.count) break
            val ms = occurrence.toInstant().toEpochMilli()
            // UNTIL is inclusive. Because instances ascend, the first one past UNTIL or toMs ends
            // the loop.
            if ((rrule.untilMs != 0L && ms > rrule.untilMs) || ms >= toMs) break
            // Instances before fromMs still count toward COUNT.
            if (ms < fromMs) continue
            out.add(ms)
            if (out.size >= 500) break
        }
        return out
    }
}
