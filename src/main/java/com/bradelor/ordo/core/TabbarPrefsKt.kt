@file:JvmName("TabbarPrefsKt")

package com.bradelor.ordo.core

/** 底部 tabbar 可用 tab id 的字面量、偏好 key、各 tab 中文标签/图标与校验/解析/序列化/派生。 */

const val TABBAR_KEY = "ordo.tabbar"

// 可用 tab id
const val TAB_TODAY = "today"
const val TAB_QUADRANT = "quadrant"
const val TAB_CALENDAR = "calendar"
const val TAB_LIST = "list"
const val TAB_FOCUS = "focus"
const val TAB_HABIT = "habit"
const val TAB_STATS = "stats"
const val TAB_MINE = "mine"
const val TAB_NONE = "none" // 仅供隐藏第 5 槽

// 默认值：第 4 槽 quadrant、第 5 槽 calendar。
const val TAB_SLOT4_DEFAULT = TAB_QUADRANT
const val TAB_SLOT5_DEFAULT = TAB_CALENDAR

// 允许占第 4 槽的 tab
val TAB_SLOT4_ALLOW = listOf(TAB_CALENDAR, TAB_QUADRANT)

// 允许占第 5 槽的 tab
val TAB_SLOT5_ALLOW = listOf(TAB_CALENDAR, TAB_FOCUS, TAB_HABIT, TAB_STATS, TAB_NONE)

private const val TAB_MINE_LABEL = "我的"
private const val DEFAULT_TAB_ICON = "◍"

// 各 tab 的展示标签
val TABBAR_LABELS = mapOf(
    TAB_TODAY to "今天",
    TAB_CALENDAR to "日历",
    TAB_QUADRANT to "四象限",
    TAB_LIST to "清单",
    TAB_FOCUS to "专注",
    TAB_HABIT to "习惯",
    TAB_STATS to "统计",
    TAB_MINE to TAB_MINE_LABEL,
    TAB_NONE to "无",
)

// 各 tab 的图标字符（未知 id 取默认）
val TABBAR_ICONS = mapOf(
    TAB_TODAY to "☀",
    TAB_CALENDAR to "▦",
    TAB_QUADRANT to "◱",
    TAB_LIST to "☰",
    TAB_FOCUS to "◎",
    TAB_HABIT to "✦",
    TAB_STATS to "▤",
    TAB_MINE to DEFAULT_TAB_ICON,
)

val DEFAULT_TABBAR = TabbarPrefs(slot4 = TAB_SLOT4_DEFAULT, slot5 = TAB_SLOT5_DEFAULT)

/** [value] 是否为合法第 4 槽 tab。 */
fun isValidSlot4(value: String): Boolean = value in TAB_SLOT4_ALLOW

/** [value] 是否为合法第 5 槽 tab。 */
fun isValidSlot5(value: String): Boolean = value in TAB_SLOT5_ALLOW

/**
 * An unknown id shows the "我的" label, not the id itself.
 */
fun tabLabel(id: String): String = TABBAR_LABELS[id] ?: TAB_MINE_LABEL

/**
 * TAB_NONE has no icon entry, so it also gets the default icon.
 */
fun tabIcon(id: String): String = TABBAR_ICONS[id] ?: DEFAULT_TAB_ICON

/** 将 (slot4, slot5) 归一为合法槽位；4==5 时第 4 槽回退默认。 */
fun normalizeSlots(slot4: String, slot5: String): TabbarPrefs {
    var s4 = if (isValidSlot4(slot4)) slot4 else TAB_SLOT4_DEFAULT
    val s5 = if (isValidSlot5(slot5)) slot5 else TAB_SLOT5_DEFAULT
    // Calendar is allowed in both slots. Resetting slot 4 to quadrant always ends the clash,
    // because quadrant is never allowed in slot 5.
    if (s4 == s5) s4 = TAB_SLOT4_DEFAULT
    return TabbarPrefs(s4, s5)
}

/** 从持久化字符串解析偏好（防御性：损坏/越界值退回默认）。 */
fun parseTabbarPrefs(raw: String?): TabbarPrefs {
    if (raw.isNullOrEmpty()) return TabbarPrefs()
    // A parse exception or a non-object result both give defaults. Corrupt stored data never
    // throws here.
    val obj = runCatching { MiniJson.asObject(MiniJson.parse(raw)) }.getOrNull() ?: return TabbarPrefs()
    val rawSlot4 = MiniJson.textOf(obj["slot4"])
    val rawSlot5 = MiniJson.textOf(obj["slot5"])
    return normalizeSlots(
        if (rawSlot4 == null || !isValidSlot4(rawSlot4)) TAB_SLOT4_DEFAULT else rawSlot4,
        if (rawSlot5 == null || !isValidSlot5(rawSlot5)) TAB_SLOT5_DEFAULT else rawSlot5,
    )
}

/** 将 [prefs] 归一后序列化为本模块约定的持久化 JSON。 */
fun serializeTabbarPrefs(prefs: TabbarPrefs): String {
    val n = normalizeSlots(prefs.slot4, prefs.slot5)
    // Values are written without escaping. This stays valid JSON because normalizeSlots only
    // returns ids from the allow lists.
    return "{\"slot4\":\"${n.slot4}\",\"slot5\":\"${n.slot5}\"}"
}

/** 按 id 构造 TabItem（fixed 仅由 id 决定）。 */
fun tabItemOf(id: String): TabItem = TabItem(id, tabLabel(id), tabIcon(id), isFixedTab(id))

/** [id] 是否为固定 tab（today / list / mine）。 */
fun isFixedTab(id: String): Boolean = id == TAB_TODAY || id == TAB_LIST || id == TAB_MINE

/** 按偏好派生实际渲染的 4 或 5 个 tab：第 5 槽为 none 时隐去。 */
fun tabbarItems(prefs: TabbarPrefs = DEFAULT_TABBAR): List<TabItem> {
    val n = normalizeSlots(prefs.slot4, prefs.slot5)
    // The list holds at most five items: today, slot 4, list, an optional slot 5, and mine.
    val items = ArrayList<TabItem>(5)
    items += tabItemOf(TAB_TODAY)
    items += tabItemOf(n.slot4)
    items += tabItemOf(TAB_LIST)
    // With slot 5 set to none, only four tabs render, and mine moves to the fourth position.
    if (n.slot5 != TAB_NONE) items += tabItemOf(n.slot5)
    items += tabItemOf(TAB_MINE)
    return items
}

/** id 是否已在当前 tabbar 渲染集合中。 */
fun tabbarHas(prefs: TabbarPrefs, id: String): Boolean = tabbarItems(prefs).any { it.id == id }
