package com.bradelor.ordo.core

import com.bradelor.ordo.model.BackupCategory
import com.bradelor.ordo.model.BackupTag
import com.bradelor.ordo.model.BackupTask
import com.bradelor.ordo.model.BackupTaskTag

/**
 * Result of a parse: an [errorCode] (empty on success) plus the parsed records.
 */
data class ParseOutcome(
    val errorCode: String,
    val total: Int,
    val categories: List<BackupCategory?>,
    val tasks: List<BackupTask?>,
    val tags: List<BackupTag?>,
    val links: List<BackupTaskTag?>,
) {
    /** Empty errorCode = success. */
    val ok: Boolean get() = errorCode.isEmpty()
}
