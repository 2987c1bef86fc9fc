package com.bradelor.ordo.core

/**
 * 与 JS `\s` 对应的空白字符类：在 `\s` 之外显式列出全宽空格、U+2028/U+2029、BOM 等码点。
 */
const val JS_WS_CLASS = "\\s\\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff"
val JS_WS_RUN = Regex("[$JS_WS_CLASS]+")

/** 把连续空白压成单个空格，再 trim。 */
fun jsCollapseWs(text: String): String = text.replace(JS_WS_RUN, " ").trim()
