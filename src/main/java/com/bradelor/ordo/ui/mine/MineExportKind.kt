/*
 * Export formats, each pairing a short kind key with a user-facing label.
 */
package com.bradelor.ordo.ui.mine

/** 导出格式。 */
enum class MineExportKind(val kind: String, val label: String) {
    JSON("json", "JSON 备份（可再导入）"),
    CSV("csv", "CSV 表格（Excel 可打开）"),
    MD("md", "Markdown 文档"),
    ICS("ics", "日历文件（.ics）"),
}
