package com.bradelor.ordo.core

/**
 * WebDAV 的凭据与同步状态：地址、账号、密码与上次同步时间。
 */
data class WebDavConfig(
    val address: String = "",
    val user: String = "",
    val password: String = "",
    val lastSyncAt: Long = 0,
) {
    /** 可发起网络请求的最小充分条件：地址与账号都已填。 */
    val ready: Boolean get() = address.isNotBlank() && user.isNotBlank()
}
