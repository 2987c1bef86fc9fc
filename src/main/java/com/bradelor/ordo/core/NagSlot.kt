package com.bradelor.ordo.core

/**
 * 一个催醒槽位：催醒序号、触发时刻与 notifyId。
 */
data class NagSlot(val slot: Int, val triggerAt: Long, val notifyId: Int)
