package com.bradelor.ordo.core

/** 「我的」页面的布局快照：[order] 是全量入口 id 的有效序列，[hidden] 是隐藏入口 id 集合。 */
data class MineLayout(val order: List<String>, val hidden: List<String>)
