package com.bradelor.ordo.core

/** 解析后的重复规则（存储串的序列化 / 解析见 Repeat.kt） */
data class RepeatRule(
    val freq: String,
    val interval: Int,
    val byWeekday: List<Int>, // 1=周一 … 7=周日
    val until: Long, // 0 表示永不
)
