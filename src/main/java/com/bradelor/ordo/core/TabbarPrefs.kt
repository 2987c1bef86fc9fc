package com.bradelor.ordo.core

/** 底部 tabbar 的用户偏好：[slot4] 是第 4 槽，[slot5] 是第 5 槽；默认「四象限 / 日历」。 */
data class TabbarPrefs(
    val slot4: String = TAB_SLOT4_DEFAULT,
    val slot5: String = TAB_SLOT5_DEFAULT,
) {
    /** 序列化为持久化 JSON（委托顶层函数 [serializeTabbarPrefs]）。 */
    fun encode(): String = serializeTabbarPrefs(this)
}
