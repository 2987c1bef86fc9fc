package com.bradelor.ordo.ui.mine

/** 导入 / 导出子页状态。 */
class MineTransfer(
    val busy: Boolean,
    private val openExportDialog: () -> Unit,
    private val openImportDialog: () -> Unit,
) {
    /** 触发导出（忙碌期间静默忽略）。 */
    fun startExport() {
        // busy is fixed at construction, so each change needs a new instance.
        if (busy) return
        openExportDialog()
    }

    /** 触发导入（忙碌期间静默忽略）。 */
    fun startImport() {
        if (busy) return
        openImportDialog()
    }
}
