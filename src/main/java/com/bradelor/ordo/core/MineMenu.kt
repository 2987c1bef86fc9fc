/*
 * Holds the fixed catalog of Mine-page groups and entries, plus pure functions that turn stored id
 * lists into a layout, edit it and query it. Stored strings pass through decodeMineIds and then
 * parseMineLayout, which drops unknown or repeated ids and appends missing catalog ids, so order
 * holds each catalog id exactly once. moveMineItem and toggleMineHidden build a new MineLayout
 * from copies and leave the input untouched. mineItemsOf keeps only non-hidden ids whose catalog
 * entry belongs to the requested group, in layout order, and encodeMineIds turns lists back into
 * comma-joined strings.
 */
package com.bradelor.ordo.core

// 「我的」页面入口目录与布局规则（纯 Kotlin，无 Android 依赖）——目录是单一来源：
// 分组、入口、默认顺序、隐藏态、顺序持久化编解码都在此。

/** 入口所属分组 id。 */
const val MINE_GROUP_CONTENT = "content"
const val MINE_GROUP_VIEW = "view"
const val MINE_GROUP_DATA = "data"

/** 「我的」分组（顺序即默认布局顺序）。 */
val MINE_GROUPS: List<MineGroup> = listOf(
    MineGroup(MINE_GROUP_CONTENT, "内容"),
    MineGroup(MINE_GROUP_VIEW, "查看"),
    MineGroup(MINE_GROUP_DATA, "数据"),
)

/** 入口目录（顺序即默认布局顺序）。 */
val MINE_ITEMS: List<MineItem> = listOf(
    MineItem("categories", MINE_GROUP_CONTENT, "分类"),
    MineItem("anniversary", MINE_GROUP_CONTENT, "倒计时与纪念日"),
    MineItem("subscriptions", MINE_GROUP_CONTENT, "订阅日历"),
    MineItem("stats", MINE_GROUP_VIEW, "统计复盘"),
    MineItem("views", MINE_GROUP_VIEW, "日历 / 四象限 / 专注"),
    MineItem("review", MINE_GROUP_VIEW, "每日复盘"),
    MineItem("sync", MINE_GROUP_DATA, "同步与备份"),
    MineItem("transfer", MINE_GROUP_DATA, "导入导出与体检"),
)

/** 默认入口顺序 = 目录声明顺序。 */
val DEFAULT_MINE_ORDER: List<String> = MINE_ITEMS.map { it.id }

/**
 * Both parsers use catalog membership as their only filter, so an id that leaves MINE_ITEMS is
 * dropped on the next parse.
 */
private fun isMineItemId(raw: String): Boolean = DEFAULT_MINE_ORDER.contains(raw)

/** 解析持久化的入口顺序：只留已知入口、去重，缺失项按默认目录顺序续尾（配置损坏/新增入口都能自愈）。 */
fun parseMineOrder(raw: List<String>?): List<String> {
    val order = mutableListOf<String>()
    (raw ?: emptyList()).forEach { id ->
        if (isMineItemId(id) && !order.contains(id)) order.add(id)
    }
    // Filling in unseen catalog ids makes the result a permutation of DEFAULT_MINE_ORDER. For
    // example, raw [stats, x, stats] gives stats, categories, anniversary, subscriptions, views,
    // review, sync, transfer.
    DEFAULT_MINE_ORDER.forEach { id -> if (!order.contains(id)) order.add(id) }
    return order
}

/** 解析持久化的隐藏集合：只留已知入口、去重。 */
fun parseMineHidden(raw: List<String>?): List<String> {
    // There is no fill-in step, so catalog ids absent from the stored list simply stay visible.
    val hidden = mutableListOf<String>()
    (raw ?: emptyList()).forEach { id ->
        if (isMineItemId(id) && !hidden.contains(id)) hidden.add(id)
    }
    return hidden
}

/** 一站式解析快照（持久化两个键原样传入）。 */
fun parseMineLayout(orderRaw: List<String>?, hiddenRaw: List<String>?): MineLayout =
    MineLayout(parseMineOrder(orderRaw), parseMineHidden(hiddenRaw))

/** 「恢复默认布局」：全部显隐与顺序归还目录默认。 */
fun defaultMineLayout(): MineLayout = MineLayout(DEFAULT_MINE_ORDER, emptyList())

/** 把 [id] 按 [delta] 平移（负上移 / 正下移），钳边界；未知 id 或 delta 为 0 原样返回。隐藏集合原样带出。 */
fun moveMineItem(layout: MineLayout, id: String, delta: Int): MineLayout {
    val order = layout.order.toMutableList()
    val from = order.indexOf(id)
    if (from < 0 || delta == 0) return MineLayout(order.toList(), layout.hidden.toList())
    // With 8 entries, from 1 and delta -5 gives to -4, which is clamped to 0. A delta of 100 is
    // clamped to 7.
    var to = from + delta
    if (to < 0) to = 0
    if (to > order.size - 1) to = order.size - 1
    // Moving the first entry up or the last entry down clamps back onto the same index, and the
    // order comes back unchanged.
    if (to == from) return MineLayout(order.toList(), layout.hidden.toList())
    // After the removal the list is one element shorter, so inserting at to leaves the id at final
    // index to in both directions.
    order.removeAt(from)
    order.add(to, id)
    return MineLayout(order.toList(), layout.hidden.toList())
}

/** 切换 [id] 的显隐：在隐藏集合中就移除（显示），否则加入（隐藏）；顺序原样带出。 */
fun toggleMineHidden(layout: MineLayout, id: String): MineLayout {
    val hidden = layout.hidden.toMutableList()
    // The id is not checked against the catalog here. An unknown id is stored and is only
    // discarded by parseMineHidden on the next read.
    if (hidden.contains(id)) hidden.remove(id) else hidden.add(id)
    return MineLayout(layout.order.toList(), hidden.toList())
}

/** 入口是否显示（不在隐藏集合中）。 */
fun isMineVisible(layout: MineLayout, id: String): Boolean = !layout.hidden.contains(id)

/** [group] 内按布局（顺序 + 显隐）的显示入口顺序。 */
fun mineItemsOf(layout: MineLayout, group: String): List<MineItem> =
    layout.order.filter { it !in layout.hidden }
        .mapNotNull { id -> MINE_ITEMS.firstOrNull { it.id == id && it.group == group } }

/** 按 id 取入口（不论隐藏否）；不存在返回 null。 */
fun mineItemOf(id: String): MineItem? = MINE_ITEMS.firstOrNull { it.id == id }

/** [group] 在布局下是否还有可见入口。 */
fun mineGroupHasVisible(layout: MineLayout, group: String): Boolean =
    mineItemsOf(layout, group).isNotEmpty()

/** 分组标题文字（未知 id 返回空串）。 */
fun mineGroupLabel(group: String): String = MINE_GROUPS.firstOrNull { it.id == group }?.label.orEmpty()

/** 顺序/隐藏持久化编码：逗号拼接。 */
fun encodeMineIds(ids: List<String>): String = ids.joinToString(",")

/** [encodeMineIds] 的逆操作，解析时丢弃空段。 */
fun decodeMineIds(raw: String): List<String> =
    if (raw.isEmpty()) emptyList() else raw.split(",").filter { it.isNotEmpty() }
