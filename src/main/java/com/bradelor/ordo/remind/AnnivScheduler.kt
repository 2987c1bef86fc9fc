/*
 * Schedules, cancels and handles one-shot reminder alarms for countdown entries. Pure helpers work
 * out the trigger time, which is 09:00 on the trigger day, and the notification text. sync clears
 * any old alarm, schedules a new one under a request code derived from the entry id, and writes
 * that code back as reminderId, or -1 if nothing was scheduled. sweep re-syncs the leading enabled
 * entries in buildItems order, and sweepIfNeeded limits this to once per day per process through
 * lastSweepDay. handleFired posts the notification and resets reminderId to -1, so the next alarm
 * exists only after a later sweep or sync.
 */
package com.bradelor.ordo.remind

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.bradelor.ordo.MainActivity
import com.bradelor.ordo.R
import com.bradelor.ordo.core.ANNIV_REMINDER_MAX
import com.bradelor.ordo.core.ANNIV_TRIGGER_HOUR
import com.bradelor.ordo.core.Anniv
import com.bradelor.ordo.core.annivOccurrenceOrdinal
import com.bradelor.ordo.core.annivTriggerOrdinal
import com.bradelor.ordo.core.anniversaryCount
import com.bradelor.ordo.core.buildItems
import com.bradelor.ordo.core.toDayOrdinal
import com.bradelor.ordo.core.toDayStart
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.data.AnniversaryRepository

/**
 * 倒计时提醒的枢纽。
 *
 * 倒计时有独立 id 段（[ReminderIds.annivRequestCode]）、独立广播入口（[ReminderReceiver]）
 * 与独立取消路径。
 *
 * Android AlarmManager 是一次性闹钟，触发后 [handleFired] 只发通知并把 reminderId 回写 -1，
 * 后续闹钟由 [sweep] / [sync] 重新排上。
 *
 * `-1` = 未排闹钟（[Anniv.reminderId]）。触发时刻为当日 9:00。
 * `remindDays`：-1 关（无闹钟）/ 0 当天 / N 提前 N 天。
 */
object AnnivScheduler {

    /** 通知 intent extra：倒计时条目 id。 */
    const val EXTRA_ANNIV_ID = "annivId"

    private const val TAG = "[Anniv]"
    private const val TITLE = "倒计时"

    /** 算出的 triggerAt <= now+1s 直接放弃排。 */
    private const val TRIGGER_GUARD_MS = 1000L

    /** 同进程「今天是否已扫过」缓存：[sweepIfNeeded] 用它去重，同一进程每天最多真扫一次。 */
    @Volatile
    private var lastSweepDay: Long = 0L

    // ── 纯函数（无副作用）─────────────────────────────

    /**
     * **纯函数**：下一个提醒触发时刻（毫秒）。
     *
     * - `anniv.remindDays < 0` → 0（OFF，不调度）
     * - 触发日由 [annivTriggerOrdinal] 计算，无效 → 0
     * - 触发时刻 = 触发日的 09:00；已过（含 1s guard）→ 0
     */
    fun annivTriggerAt(anniv: Anniv, now: Long): Long {
        // A negative remindDays means reminders are off, so no day arithmetic is done.
        if (anniv.remindDays < 0) return 0L
        val nowOrd = toDayOrdinal(now)
        val occOrd = occurrenceOrdinalOf(anniv, nowOrd)
        // Takes the occurrence ordinal worked out against today; a negative result means there is
        // no usable trigger day.
        val triggerOrd = annivTriggerOrdinal(occOrd, anniv.remindDays, nowOrd)
        if (triggerOrd < 0L) return 0L
        val triggerAt = Dates.dayAt(toDayStart(triggerOrd), ANNIV_TRIGGER_HOUR, 0)
        // Example: if the trigger is 09:00:00 today and now is 08:59:59.500, triggerAt exceeds now
        // by only 500 ms, which is within the 1000 ms guard, so the result is 0 and nothing is
        // scheduled.
        if (triggerAt <= now + TRIGGER_GUARD_MS) return 0L
        return triggerAt
    }

    /**
     * **纯函数**：[anniv] 相对 [nowOrd] 的 occurrence ordinal，
     * 由 [com.bradelor.ordo.core.annivOccurrenceOrdinal] 按历法类型 / 是否年复计算。
     */
    fun occurrenceOrdinalOf(anniv: Anniv, nowOrd: Long): Long =
        annivOccurrenceOrdinal(
            anniv.calendarType,
            anniv.yearly,
            toDayOrdinal(anniv.date),
            anniv.lunarLeap == 1,
            nowOrd,
        )

    /**
     * **纯函数**：通知文案。`"标题" · 第 N 个` / `"标题"`。
     *
     * 「第 N 个」= 年复 + N≥1 才出现，N 由 [anniversaryCount] 计算。其余只输出标题。
     * `referenceAt` 用来取当前 occurrence。
     */
    fun annivContent(anniv: Anniv, referenceAt: Long): String {
        val baseOrd = toDayOrdinal(anniv.date)
        val nowOrd = toDayOrdinal(referenceAt)
        val occOrd = occurrenceOrdinalOf(anniv, nowOrd)
        // n comes from the base date and the current occurrence. Example: yearly entry "  Trip "
        // with n = 3 gives "Trip · 第 3 个"; a non-yearly entry or n = 0 gives just "Trip".
        val n = anniversaryCount(anniv.yearly, baseOrd, occOrd)
        val title = anniv.title.trim()
        return if (anniv.yearly && n >= 1) "$title · 第 $n 个" else title
    }

    // ── 副作用 ────────────────────────────────────────────────

    /**
     * 算触发时刻 → 排闹钟 + 回写 reminderId。
     *
     * - anniv.id <= 0：报错 `anniv has no id`
     * - 已排过旧闹钟（reminderId >= 0）：先 cancelById 并回写 -1
     * - `remindDays < 0`：不调度
     * - 无有效触发时刻：不调度
     * - 排闹钟成功回写新 requestCode，失败回写 -1
     */
    suspend fun sync(context: Context, anniv: Anniv, now: Long): AnnivReminderResult {
        val repo = AnniversaryRepository.get(context)

        // Checked before any alarm is touched, so an entry without an id keeps its stored
        // reminderId unchanged.
        if (anniv.id <= 0L) return AnnivReminderResult(false, true, -1, "anniv has no id")

        // 先取消旧闹钟（含 OFF/disable 路径也要清）
        val oldId = anniv.reminderId
        // Cancelling first means the disabled, no-trigger and out-of-range paths below all leave
        // no stale alarm, with reminderId already set to -1.
        if (oldId >= 0) {
            ReminderScheduler.cancelById(context, oldId)
            repo.setReminderId(anniv.id, -1)
        }

        // 关提醒：不调度
        if (anniv.remindDays < 0) {
            return AnnivReminderResult(false, true, -1, "reminder disabled")
        }

        // 算触发时刻
        val triggerAt = annivTriggerAt(anniv, now)
        if (triggerAt <= 0L) {
            return AnnivReminderResult(false, true, -1, "no trigger")
        }

        // 排闹钟
        val code = ReminderIds.annivRequestCode(anniv.id)
        // NONE means the id cannot be mapped into the countdown request-code range; the entry
        // stays without an alarm.
        if (code == ReminderIds.NONE) {
            return AnnivReminderResult(false, false, -1, "anniv id out of range")
        }
        val scheduled = scheduleAlarm(context, code, triggerAt)
        if (scheduled) {
            repo.setReminderId(anniv.id, code)
            return AnnivReminderResult(true, false, code, "")
        }
        // A failed schedule is stored as -1, so reminderId never names an alarm that was not set.
        repo.setReminderId(anniv.id, -1)
        return AnnivReminderResult(false, false, -1, "alarm schedule failed")
    }

    /**
     * 只取消 + 回写 -1。
     *
     * [anniv] 仅读 id/reminderId。id 无效返回 false，否则返回回写结果。
     */
    suspend fun cancel(context: Context, anniv: Anniv): Boolean {
        val repo = AnniversaryRepository.get(context)
        // The alarm is cancelled even when the id is invalid; only the write-back depends on the
        // id.
        if (anniv.reminderId >= 0) {
            ReminderScheduler.cancelById(context, anniv.reminderId)
        }
        if (anniv.id <= 0L) return false
        return repo.setReminderId(anniv.id, -1)
    }

    /**
     * 扫整本倒计时 → 按 [buildItems] 的顺序，对前 3 条未关闭提醒的条目重新 [sync]。
     *
     * 返回**成功条数**（"排上了"的个数；OFF/失败的不算）。
     */
    suspend fun sweep(context: Context, now: Long): Int {
        val repo = AnniversaryRepository.get(context)
        val all = repo.listAnnivs()
        if (all.isEmpty()) return 0
        // 按 buildItems 顺序取条目。
        val kept = buildItems(all, now)
        val byId = HashMap<Long, Anniv>(all.size)
        for (a in all) byId[a.id] = a
        var ok = 0
        var rank = 0
        for (item in kept) {
            // rank counts only enabled entries. Example with a limit of 3 and order [A off, B, C,
            // D, E]: A is skipped without using a slot, B, C and D are synced, and the loop stops
            // before E.
            if (rank >= ANNIV_REMINDER_MAX) break
            val a = byId[item.id] ?: continue
            if (a.remindDays < 0) continue  // 关闭的不算排
            rank++
            val r = sync(context, a, now)
            // Only r.ok counts, so disabled-by-trigger, out-of-range and failed schedules add
            // nothing to the returned total.
            if (r.ok) ok += 1
        }
        return ok
    }

    /**
     * 同一天重复调只扫一次，用 lastSweepDay 内存态去重。
     *
     * 返回**本次扫到的成功条数**（已扫过 → 0）。
     */
    suspend fun sweepIfNeeded(context: Context, now: Long): Int {
        // A value of 0 means no sweep yet in this process. The state is held in memory only, so a
        // new process sweeps again on the same day.
        if (lastSweepDay > 0L && Dates.sameDay(lastSweepDay, now)) return 0
        // 先记再扫：sweep 失败当天也不重扫。
        lastSweepDay = now
        return sweep(context, now)
    }

    /**
     * 到点处理：倒计时族 id → 生成文案 → 发通知 → 回写 reminderId 为 -1。
     *
     * 返 false = 非倒计时族 id。返 true = 处理过（不论是否发通知）。
     */
    suspend fun handleFired(context: Context, intent: Intent): Boolean {
        // The "id" extra carries the request code set in pendingIntent; ids from other families
        // are left for other handlers.
        val intentId = intent.getIntExtra("id", -1)
        if (ReminderIds.familyOf(intentId) != ReminderIds.Family.ANNIV) return false
        val annivId = ReminderIds.annivIdOf(intentId)
        // An unusable countdown id is reported as handled so no other family tries it, and the
        // repository is not touched.
        if (annivId <= 0L) return true

        val repo = AnniversaryRepository.get(context)
        val anniv = repo.get(annivId)
        if (anniv == null) {
            // 条目已删：丢弃本次提醒。
            Log.i(TAG, "anniv gone, drop reminder id=$annivId")
            return true
        }

        // 已关提醒或无通知权限：不发通知。
        val now = System.currentTimeMillis()
        // When reminders are off or notifications are not allowed, nothing is posted, but
        // reminderId is still cleared below.
        if (anniv.remindDays >= 0 && Notify.canPostNotifications(context)) {
            val text = annivContent(anniv, now)
            // The request code doubles as the notification id, so a repeat firing for the same
            // entry replaces the earlier notification.
            val notification = NotificationCompat.Builder(context, "ordo_reminders")
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(TITLE)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setContentIntent(contentIntent(context, intentId, anniv.id))
                .build()
            Notify.post(context, intentId, notification)
        }

        // 一次性闹钟已响完：清 reminderId。
        repo.setReminderId(annivId, -1)
        return true
    }

    // ── 点击通知打开 MainActivity 的 PendingIntent ──

    private fun contentIntent(context: Context, requestCode: Int, annivId: Long): PendingIntent? =
        try {
            val open = Intent(context, MainActivity::class.java)
                .apply {
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra(EXTRA_ANNIV_ID, annivId)
                }
            // Using the request code keeps each entry's tap intent distinct, and
            // FLAG_UPDATE_CURRENT refreshes the annivId extra; on failure null is returned and the
            // notification is built without a tap action.
            PendingIntent.getActivity(
                context,
                requestCode,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        } catch (t: Throwable) {
            Log.w(TAG, "content intent failed: id=$requestCode", t)
            null
        }

    // ── 一次性精确闹钟排上（无精确闹钟权限时退回非精确） ──

    private fun scheduleAlarm(context: Context, requestCode: Int, triggerAt: Long): Boolean {
        return try {
            val manager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            if (manager == null) {
                Log.w(TAG, "schedule failed: alarm service unavailable id=$requestCode")
                false
            } else {
                val pi = pendingIntent(context, requestCode) ?: return false
                // Below Android 12 exact alarms need no permission; from Android 12 on, the
                // runtime check decides.
                val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms()
                if (exact) {
                    try {
                        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                    } catch (e: SecurityException) {
                        // The permission can be withdrawn between the check and the call, so a
                        // denial falls back to an inexact alarm instead of failing.
                        Log.w(TAG, "exact alarm denied, fallback to inexact id=$requestCode", e)
                        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                    }
                } else {
                    manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                }
                // Reached after either the exact or the inexact call, so true means an alarm was
                // requested in some form.
                true
            }
        } catch (t: Throwable) {
            // Any other failure returns false, which makes sync store -1.
            Log.w(TAG, "schedule failed: id=$requestCode", t)
            false
        }
    }

    /** 发往 [ReminderReceiver] 的 PendingIntent（UPDATE_CURRENT：每次更新 id/annivId extra）。 */
    private fun pendingIntent(context: Context, requestCode: Int): PendingIntent? =
        try {
            val intent = Intent(context, ReminderReceiver::class.java)
                .apply {
                    action = "com.bradelor.ordo.action.REMIND"
                    // handleFired reads this "id" extra to find the family and the entry.
                    putExtra("id", requestCode)
                    putExtra(EXTRA_ANNIV_ID, ReminderIds.annivIdOf(requestCode))
                }
            PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        } catch (t: Throwable) {
            Log.w(TAG, "pending intent failed: id=$requestCode", t)
            null
        }
}
