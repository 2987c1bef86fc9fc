/*
 * Receives broadcasts from the next-task notification's action buttons and either completes the
 * task or moves its due time to tomorrow. onReceive drops broadcasts with no action or no positive
 * taskId, then keeps the broadcast alive with goAsync while handle runs on an IO coroutine.
 * Whatever handle does, the notification is refreshed and the pending result is finished
 * afterwards.
 */
package com.bradelor.ordo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.bradelor.ordo.core.Reschedule
import com.bradelor.ordo.core.complete
import com.bradelor.ordo.remind.NextTaskNotify
import com.bradelor.ordo.ui.common.rescheduleTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 通知 action 路由 receiver：
 * - COMPLETE：调 complete(id) 标完成
 * - TOMORROW：调 rescheduleTask(id, tomorrow) 推到明天
 * - 其他 action：忽略
 *
 * 处理结束后刷新"下一个任务"通知。
 */
class NextTaskReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        val taskId = intent.getLongExtra("taskId", 0L)
        // An invalid id returns before goAsync, so the notification is not refreshed in this case.
        if (taskId <= 0L) return

        val app = context.applicationContext
        // goAsync lets the work outlive onReceive; pending.finish must be called once the work
        // ends, which is why it sits in finally.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // runCatching logs any failure, so the refresh and finish below still run.
                runCatching { handle(app, action, taskId) }
                    .onFailure { t -> Log.w(TAG, "handle failed: action=$action", t) }
            } finally {
                NextTaskNotify.refresh(app)
                pending.finish()
            }
        }
    }

    private suspend fun handle(context: Context, action: String, taskId: Long) {
        val now = System.currentTimeMillis()
        when (action) {
            "com.bradelor.ordo.action.NEXT_TASK_COMPLETE" -> {
                val r = complete(ServiceLocator.repo, taskId, now)
                // A failed result from complete is logged at info level and is not treated as an
                // error.
                if (!r.ok) Log.i(TAG, "complete ignored: id=$taskId msg=${r.message}")
            }
            "com.bradelor.ordo.action.NEXT_TASK_TOMORROW" -> {
                // The new due time is whatever Reschedule.tomorrow derives from the same now used
                // for this call.
                val tomorrow = Reschedule.tomorrow(now)
                val ok = rescheduleTask(context = context, repo = ServiceLocator.repo, id = taskId, dueAt = tomorrow, now = now)
                if (!ok) Log.i(TAG, "reschedule ignored: id=$taskId")
            }
            else -> {
                Log.i(TAG, "ignore unknown action=$action")
            }
        }
    }

    private companion object {
        const val TAG = "[NextTaskNotify]"
    }
}
