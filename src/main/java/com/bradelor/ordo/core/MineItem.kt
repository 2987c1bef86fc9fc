package com.bradelor.ordo.core

/** 「我的」页面的一个入口行（纯数据，归属某一分组）。 */
data class MineItem(val id: String, val group: String, val label: String)
