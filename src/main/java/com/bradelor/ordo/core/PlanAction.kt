package com.bradelor.ordo.core

/**
 * One of the four plan actions (今天 / 明天 / 本周 / 暂不安排), with its display label.
 */
enum class PlanAction(val label: String) {
    /**
     * planToastText puts this label into its toast text.
     */
    TODAY("今天"),
    TOMORROW("明天"),
    THIS_WEEK("本周"),
    LATER("暂不安排"),
}
