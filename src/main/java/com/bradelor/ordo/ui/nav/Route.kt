/*
 * Declares the app's top-level navigation destinations as a closed set, so a `when` over a Route
 * must cover every case. Object routes carry no data; class routes carry the ids, day, flag or
 * mode that a screen needs on entry, and they compare by value.
 */
package com.bradelor.ordo.ui.nav

import androidx.compose.runtime.Stable
import com.bradelor.ordo.core.SettingsGroup

/**
 * 顶层导航路由。
 *
 * sealed 层级让 `when (route)` 在编译期穷尽 —— 新增类型即是强制契约。
 */
@Stable
internal sealed interface Route {
    @Stable
    data object Main : Route

    /** 设置大类页面；[group] 为要打开的分组。 */
    @Stable
    data class Settings(val group: SettingsGroup) : Route

    /** 聚焦页；taskId 为目标任务。 */
    @Stable
    data class Focus(val taskId: Long) : Route

    /** 任务编辑器；draftDay 默认为 0。 */
    @Stable
    data class TaskEdit(val taskId: Long, val draftDay: Long = 0L) : Route

    @Stable
    data object Quadrant : Route

    /**
     * Both arguments take part in equality, so two Annivs routes that differ only in autoNew are
     * distinct destinations.
     */
    @Stable
    data class Annivs(val editId: Long, val autoNew: Boolean) : Route

    @Stable
    data object Review : Route

    @Stable
    data object Stats : Route

    @Stable
    data object Habits : Route

    /** 模板列表；[mode] 为打开方式。 */
    @Stable
    data class Templates(val mode: String) : Route

    /** 「保存为模板」表单。 */
    @Stable
    data class TemplateSave(val taskId: Long) : Route
}
