/*
 * Holds the message StatsViewModel stores as error when a reload fails.
 */
@file:JvmName("StatsViewModelKt")

package com.bradelor.ordo.ui.stats

const val STATS_LOAD_FAILED = "统计数据读取失败，稍后再试。"
