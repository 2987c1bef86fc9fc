/*
 * Stores the Mine-page layout in a private SharedPreferences file as two comma-encoded strings.
 * readLayout decodes both keys and repairs them through parseMineLayout. If anything throws, it
 * falls back to the default layout. saveLayout encodes both lists and writes them in a single
 * editor apply, logging and swallowing any failure.
 */
package com.bradelor.ordo.core

import android.content.Context
import android.util.Log

/**
 * 「我的」页面布局的偏好持久化入口（原生 SharedPreferences + 键为常量 + try/catch 容错 + 前缀日志）。
 * 顺序与隐藏各一个逗号编码列表；读取经 [parseMineLayout] 自愈，写回一次提交。
 */
object MinePrefs {
    const val PREF_NAME = "ordo_mine"
    const val KEY_ORDER = "ordo.mine.order"
    const val KEY_HIDDEN = "ordo.mine.hidden"
    private const val LOG_TAG = "[MinePrefs]"

    /** 读取布局（顺序 + 隐藏一起解析），失败回退默认布局。 */
    fun readLayout(context: Context): MineLayout = try {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A missing key reads as an empty string, which decodes to an empty list, so a first
        // launch yields the full default order with nothing hidden.
        val order = decodeMineIds(prefs.getString(KEY_ORDER, "") ?: "")
        val hidden = decodeMineIds(prefs.getString(KEY_HIDDEN, "") ?: "")
        parseMineLayout(order, hidden)
    } catch (t: Throwable) {
        Log.w(LOG_TAG, "read failed", t)
        defaultMineLayout()
    }

    /** 写回整份布局（一次 apply）。 */
    fun saveLayout(context: Context, layout: MineLayout) {
        try {
            // Both keys go into one editor, so order and hidden are committed together. apply
            // returns before the disk write finishes.
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_ORDER, encodeMineIds(layout.order))
                .putString(KEY_HIDDEN, encodeMineIds(layout.hidden))
                .apply()
        } catch (t: Throwable) {
            Log.w(LOG_TAG, "write failed", t)
        }
    }
}
