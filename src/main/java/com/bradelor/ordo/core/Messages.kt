package com.bradelor.ordo.core

// 用户可见错误提示的具名常量。

// 加载失败的统一提示。
const val MSG_LOAD_FAILED = "加载失败，请重试"

// 改名失败的统一提示。
const val RENAME_FAILED_TEXT = "改名失败"
