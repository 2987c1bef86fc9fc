package com.bradelor.ordo.core

/** 单个 tab 的展示定义：[id] 为 tab 标识，[label] 中文标签，[icon] 图标字符，[fixed] 是否为固定 tab。 */
data class TabItem(val id: String, val label: String, val icon: String, val fixed: Boolean)
