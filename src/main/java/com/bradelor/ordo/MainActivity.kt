/*
 * Single activity that turns notification extras into a route string and hands it to OrdoRoot,
 * showing onboarding first until it is marked done. The route lives in one Compose state: onCreate
 * and onNewIntent write it from the current intent, and OrdoRoot clears it through onRouteConsumed
 * once it has acted on it. Each time the app returns to the foreground, onResume starts a reminder
 * sweep on the IO dispatcher.
 */
package com.bradelor.ordo

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bradelor.ordo.data.OnboardingState
import com.bradelor.ordo.ui.nav.OrdoRoot
import com.bradelor.ordo.ui.onboarding.OnboardingScreen
import com.bradelor.ordo.ui.theme.OrdoTheme
import kotlinx.coroutines.launch

/**
 * 单一 Activity。冷/温启动时读取通知深链（task / habit / anniv）交给 OrdoRoot：
 * - `OnboardingState.isDone() = false` 时先展示引导，完成后回到主流程
 */
class MainActivity : ComponentActivity() {

    /**
     * Held as Compose state so that a write from onNewIntent recomposes OrdoRoot with the new
     * route; null means no route is waiting.
     */
    private val pendingRoute: androidx.compose.runtime.MutableState<String?> = mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        pendingRoute.value = readRoute(intent)

        setContent {
            val uiPrefs by ServiceLocator.settings.state.collectAsStateWithLifecycle()
            OrdoTheme(mode = uiPrefs.themeMode) {
                // The onboarding flag is read from storage only on first composition; remember
                // keeps it across recompositions, and onDone flips it in memory after persisting
                // it.
                var showOnboarding by remember { mutableStateOf(!OnboardingState.isDone(this@MainActivity)) }
                if (showOnboarding) {
                    OnboardingScreen(onDone = {
                        OnboardingState.markDone(this@MainActivity)
                        showOnboarding = false
                    })
                } else {
                    // Clearing the route through onRouteConsumed means later recompositions pass
                    // null rather than handing the same deep link over again.
                    OrdoRoot(
                        pendingRoute = pendingRoute.value,
                        onRouteConsumed = { pendingRoute.value = null },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see this newest intent instead of the launch one.
        setIntent(intent)
        pendingRoute.value = readRoute(intent)
    }

    override fun onResume() {
        super.onResume()
        // 应用回到前台时，把所有"应已触发但还没发出"的提醒按当前时间补一道。
        // 在 IO 线程跑，不阻塞 UI；失败只记日志。
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            runCatching { com.bradelor.ordo.remind.ReminderSweep.heal(this@MainActivity, now = System.currentTimeMillis()) }
                .onFailure { t ->
                    android.util.Log.w("[MainActivity]", "reminder heal failed: ${t.message}", t)
                }
        }
    }

    /**
     * For example, taskId sent as the String "42": getLong finds no Long and returns 0, so the
     * string is parsed and the result is "task:42". A missing, non-numeric or non-positive value
     * counts as 0, which means absent.
     */
    private fun readRoute(intent: Intent?): String? {
        // ID 可能以 Long 或 String 形式放在 extras 里：先 Long、再字符串解析。三个 key 各走一遍，
        // 优先级 task > habit > anniv。
        fun readId(extras: Bundle?, key: String): Long {
            extras ?: return 0L
            val long = extras.getLong(key, 0L)
            if (long > 0L) return long
            return extras.getString(key)?.toLongOrNull() ?: 0L
        }
        val taskId = readId(intent?.extras, EXTRA_TASK_ID)
        if (taskId > 0L) return "task:$taskId"
        val habitId = readId(intent?.extras, "habitId")
        if (habitId > 0L) return "habit:$habitId"
        val annivId = readId(intent?.extras, "annivId")
        if (annivId > 0L) return "anniv:$annivId"
        return null
    }

    companion object {
        const val EXTRA_TASK_ID = "taskId"
        private const val TAG = "[MainActivity]"
    }
}
