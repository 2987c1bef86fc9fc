package com.bradelor.ordo.core

// 首页"今日状态"磁贴区的聚合值
data class HomeTiles(
    val progress: HomeProgressTile? = null,
    val next: HomeNextTile? = null,
    val countdown: HomeCountdownTile? = null,
) {
    /**
     * True only when all three tiles are null.
     */
    val isEmpty: Boolean get() = progress == null && next == null && countdown == null
}
