package com.bradelor.ordo.ui.mine

/** 我的页 → 云备份页 UI 状态：连接配置 + 操作进度 + 一次性 toast。 */
data class CloudSyncUiState(
    val address: String = "",
    val user: String = "",
    val password: String = "",
    /** 上次同步时间；0 = 未同步 */
    val lastSyncAt: Long = 0L,
    /** 正在进行的操作（[CLOUD_BUSY_*]），空串表示空闲 */
    val busy: String = CLOUD_BUSY_NONE,
    val toast: String? = null,
    /** 从云端下载前的二次确认 */
    val confirm: CloudDownloadConfirm? = null,
    /** 一次性：导入完成标记 */
    val imported: Boolean = false,
) {
    /** 地址/用户名齐备且空闲时才允许操作 */
    val ready: Boolean
        get() = address.isNotBlank() && user.isNotBlank() && busy == CLOUD_BUSY_NONE
}
