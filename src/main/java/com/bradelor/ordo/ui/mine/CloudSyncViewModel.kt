package com.bradelor.ordo.ui.mine

/** busy 取值：空串=空闲，test=测试连接，upload=备份到云端，download=从云端恢复。 */
const val CLOUD_BUSY_NONE = ""
/**
 * Any non-empty busy value makes ready false, blocking other cloud operations.
 */
const val CLOUD_BUSY_TEST = "test"
const val CLOUD_BUSY_UPLOAD = "upload"
const val CLOUD_BUSY_DOWNLOAD = "download"
