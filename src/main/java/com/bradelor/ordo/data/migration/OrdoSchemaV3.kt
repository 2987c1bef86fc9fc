/*
 * Builds the version 3 upgrade, which only adds tasks.start_at with default 0 when the column is
 * missing.
 */
package com.bradelor.ordo.data.migration

internal object OrdoSchemaV3 {
    const val ADD_TASK_START_AT = "ALTER TABLE tasks ADD COLUMN start_at INTEGER NOT NULL DEFAULT 0"

    fun statements(taskHasStartAt: Boolean): List<String> = buildList {
        if (!taskHasStartAt) add(ADD_TASK_START_AT)
    }
}
