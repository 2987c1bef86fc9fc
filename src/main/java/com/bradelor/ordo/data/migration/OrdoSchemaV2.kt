/*
 * Builds the SQL for the version 2 upgrade, which creates categories, adds and indexes
 * tasks.category_id, seeds four default categories and maps each task's old text category to one
 * of the new ids.
 */
package com.bradelor.ordo.data.migration

internal object OrdoSchemaV2 {
    const val ADD_TASK_CATEGORY_ID = "ALTER TABLE tasks ADD COLUMN category_id INTEGER NOT NULL DEFAULT 0"

    const val CREATE_CATEGORIES = "CREATE TABLE IF NOT EXISTS categories (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL DEFAULT '', color TEXT NOT NULL DEFAULT '', sort INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL DEFAULT 0)"

    const val CREATE_TASK_CATEGORY_ID_INDEX = "CREATE INDEX IF NOT EXISTS idx_tasks_category_id ON tasks(category_id)"

    /**
     * Seeds only when categories is empty, so existing rows survive a rerun; ids 1 to 4 are the
     * ones the backfill assigns.
     */
    const val SEED_CATEGORIES = "INSERT INTO categories (id, name, color, sort) SELECT id, name, color, sort FROM (SELECT 1 AS id, '工作' AS name, '#A93B2F' AS color, 1 AS sort UNION ALL SELECT 2, '生活', '#44607A', 2 UNION ALL SELECT 3, '学习', '#B07B3E', 3 UNION ALL SELECT 4, '健康', '#5B7B52', 4) WHERE NOT EXISTS (SELECT 1 FROM categories)"

    /**
     * Only rows still at 0 change; for example, category 'study' becomes 3, and an unmatched value
     * stays 0.
     */
    const val BACKFILL_CATEGORY_ID =
        "UPDATE tasks SET category_id = CASE category " +
            "WHEN 'work' THEN 1 WHEN 'life' THEN 2 WHEN 'study' THEN 3 WHEN 'health' THEN 4 " +
            "ELSE 0 END WHERE category_id = 0"

    /**
     * Order matters, because the index, seed and backfill need the table and column to exist
     * first.
     */
    fun statements(taskHasCategoryId: Boolean): List<String> = buildList {
        add(CREATE_CATEGORIES)
        if (!taskHasCategoryId) add(ADD_TASK_CATEGORY_ID)
        add(CREATE_TASK_CATEGORY_ID_INDEX)
        add(SEED_CATEGORIES)
        add(BACKFILL_CATEGORY_ID)
    }
}
