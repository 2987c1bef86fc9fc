package com.bradelor.ordo.ui.mine

import com.bradelor.ordo.core.HeatStats
import com.bradelor.ordo.model.ChildStat
import com.bradelor.ordo.model.TaskCategory
import com.bradelor.ordo.model.TaskCounts
import com.bradelor.ordo.ui.common.UndoPrompt

/** 「我」tab 的状态：汇总统计 + 通知控制 + 分类管理。 */
data class MineUiState(
    val loading: Boolean = false,
    val error: String? = null,
    /** 全量计数，供汇总统计取用。 */
    val summary: TaskCounts = TaskCounts(0, 0, 0, 0, 0),
    /** 热力图聚合。 */
    val heat: HeatStats = HeatStats(emptyList(), 0, 0, 0),
    val notifyEnabled: Boolean = false,
    /** 精确闹钟开关。 */
    val exactAlarmEnabled: Boolean = true,
    val categories: List<TaskCategory> = emptyList(),
    val categoryMap: Map<Long, TaskCategory> = emptyMap(),
    /** 各子清单统计。 */
    val childStats: List<ChildStat> = emptyList(),
    /** 各子清单的标签短名。 */
    val tagChips: Map<Long, List<String>> = emptyMap(),
    val sheet: MineSheet? = null,
    val toast: String? = null,
    val undo: UndoPrompt? = null,
)
