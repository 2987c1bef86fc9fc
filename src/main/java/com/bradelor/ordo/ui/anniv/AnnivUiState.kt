package com.bradelor.ordo.ui.anniv

import com.bradelor.ordo.core.ANNIV_CALENDAR_SOLAR
import com.bradelor.ordo.core.ANNIV_LEAP_OFF
import com.bradelor.ordo.core.ANNIV_REMIND_DAYS_DEFAULT
import com.bradelor.ordo.core.AnnivItem

/** 纪念日屏 UI 状态。 */
data class AnnivUiState(
    val loading: Boolean = true,
    val items: List<AnnivItem> = emptyList(),
    val total: Long = 0L,
    val now: Long = 0L,
    val toast: String? = null,
    // 内联表单状态。
    val editing: Boolean = false,
    val editId: Long = 0L,
    val title: String = "",
    val date: Long = 0L,
    val yearly: Boolean = true,
    val remindDays: Int = ANNIV_REMIND_DAYS_DEFAULT,
    val calendarType: Int = ANNIV_CALENDAR_SOLAR,
    val lunarLeap: Int = ANNIV_LEAP_OFF,
    val saving: Boolean = false
)
