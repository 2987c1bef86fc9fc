package com.bradelor.ordo.model

/** JSON 备份文件格式标识 */
const val BACKUP_FORMAT = "ordo-backup"

/** 当前备份协议版本 */
const val BACKUP_VERSION = 1

/** Markdown 导出格式标识 */
const val EXPORT_KIND_MD = "md"

/** CSV 导出格式标识 */
const val EXPORT_KIND_CSV = "csv"

/** ICS 日历导出格式标识 */
const val EXPORT_KIND_ICS = "ics"

/** JSON 可迁移备份格式标识 */
const val EXPORT_KIND_JSON = "json"

/** JSON 导入成功 */
const val IMPORT_OK = "ok"

/** JSON 导入格式无效 */
const val IMPORT_BAD_FORMAT = "bad-format"

/** JSON 导入失败（clean 状态） */
const val IMPORT_FAILED_CLEAN = "failed-clean"

/** JSON 导入失败，已回滚 */
const val IMPORT_FAILED_ROLLED_BACK = "failed-rolled-back"

/** JSON 导入失败 */
const val IMPORT_FAILED = "failed"
