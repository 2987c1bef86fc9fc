/*
 * Defines three swipe actions, each pairing a wire name with a display label.
 */
package com.bradelor.ordo.core

/** 左滑可触发的动作；[wire] 是语义名，[label] 是中文短文案。 */
enum class SwipeAction(val wire: String, val label: String) {
    COMPLETE("complete", "完成"),
    RESCHEDULE("reschedule", "改期"),
    DELETE("delete", "删除"),
}
