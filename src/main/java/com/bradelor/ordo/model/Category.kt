package com.bradelor.ordo.model

/**
 * 任务分类。
 */
enum class Category(val value: String) {
    /**
     * These strings are stored in BackupTask.category, so keep them unchanged.
     */
    WORK("work"),
    LIFE("life"),
    STUDY("study"),
    HEALTH("health");
}
