package com.bradelor.ordo.core

/** 「我的」页面的一个分组（id 与标题）。 */
data class MineGroup(val id: String, val label: String)
