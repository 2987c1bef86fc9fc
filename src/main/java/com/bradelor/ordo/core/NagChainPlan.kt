package com.bradelor.ordo.core

/**
 * 催促阶梯的一次规划结果。
 * @param action 动作："off"｜"keep"｜"arm"｜"rearm"｜"clear"。
 * @param toCancel 要撤销的旧通知 id。
 * @param toPublish 要发布的槽位（slot 2/3）。
 * @param keepIds 保持不变的通知 id。
 * @param clearIds 是否清空所有 id。
 * @param reason 规划原因："window"｜"past"｜"off"｜"lost"｜"alive"｜"done"｜"no-due"｜"no-remind"。
 */
data class NagChainPlan(
    val action: String,
    val toCancel: List<Int>,
    val toPublish: List<NagSlot>,
    val keepIds: List<Int>,
    val clearIds: Boolean,
    val reason: String,
)
