package com.bradelor.ordo.core

// 解析后的单个属性行：名称、参数与值。
internal data class IcsProp(val name: String, val params: Map<String, String>, val value: String)
