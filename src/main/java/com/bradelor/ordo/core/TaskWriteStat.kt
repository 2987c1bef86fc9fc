/*
 * Five integer counters, each starting at zero, updated in place.
 */
package com.bradelor.ordo.core

// 写入统计计数；非线程安全。
internal class TaskWriteStat {
    var add = 0
    var upd = 0
    var skip = 0
    var fail = 0
    var streak = 0
}
