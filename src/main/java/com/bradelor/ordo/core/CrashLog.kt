/*
 * Turns an uncaught-exception record into one JSON object and manages the crash files that hold
 * such records. buildCrashRecord escapes every field through crashJsonEscape except epochMillis,
 * which is written as a bare number. crashFileName zero-pads the time and the sequence, so a plain
 * string sort of file names is also a time sort, and prunePlan relies on that.
 */
package com.bradelor.ordo.core

import java.util.Locale

/** 一次未捕获异常的记录内容，由 OrdoApp 的崩溃 handler 收集。 */
data class CrashInput(
    val versionName: String,
    val androidVersion: String,
    val device: String,
    val epochMillis: Long,
    val threadName: String,
    val exceptionSummary: String,
    val stackTrace: String,
    val threadUnderCrash: String,
)

/** 崩溃记录：一个 JSON 对象，字段与 [CrashInput] 同名。 */
fun buildCrashRecord(input: CrashInput): String = listOf(
    "versionName" to input.versionName,
    "androidVersion" to input.androidVersion,
    "device" to input.device,
    "epochMillis" to input.epochMillis.toString(),
    "threadName" to input.threadName,
    "exceptionSummary" to input.exceptionSummary,
    "stackTrace" to input.stackTrace,
    "threadUnderCrash" to input.threadUnderCrash,
).joinToString(",", "{", "}") { (k, v) ->
    if (k == "epochMillis") "\"$k\":$v" else "\"$k\":\"${crashJsonEscape(v)}\""
}

/** 崩溃文件名 `crash-<毫秒>-<序号>.json`；定宽补零，按名排序即按时间排序。 */
fun crashFileName(epochMillis: Long, seq: Int): String =
    String.format(Locale.ROOT, "crash-%013d-%03d.json", epochMillis, seq)

/** 目录里的崩溃记录只留最新 [keep] 份：返回要删除的文件名（最旧的在后）。 */
fun prunePlan(names: List<String>, keep: Int): List<String> =
    names.filter { it.endsWith(".json") }.sortedDescending().drop(keep)

private fun crashJsonEscape(text: String): String = buildString {
    for (ch in text) {
        when {
            ch == '"' -> append("\\\"")
            ch == '\\' -> append("\\\\")
            ch == '\n' -> append("\\n")
            ch == '\r' -> append("\\r")
            ch == '\t' -> append("\\t")
            ch < ' ' -> append(String.format(Locale.ROOT, "\\u%04x", ch.code))
            else -> append(ch)
        }
    }
}
