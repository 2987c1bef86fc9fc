@file:JvmName("MineDataKt")

package com.bradelor.ordo.ui.mine

/** 导入体积上限（字节）。 */
const val IMPORT_MAX_BYTES = 16L * 1024 * 1024
