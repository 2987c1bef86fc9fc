package com.bradelor.ordo.remind

// 提醒调度结果：是否成功、是否跳过、提醒 id 及提示信息。
data class AnnivReminderResult(val ok: Boolean, val skipped: Boolean, val reminderId: Int, val message: String)
