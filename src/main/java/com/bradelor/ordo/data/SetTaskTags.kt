package com.bradelor.ordo.data

import com.bradelor.ordo.data.dao.TagDao
import com.bradelor.ordo.data.entity.TaskTagEntity

// Replaces a task's tag set: clear its links, then insert one per tag.
internal suspend fun setTaskTags(tagDao: TagDao, taskId: Long, tagIds: List<Long>, now: Long) {
    // Links are cleared first, so an empty tagIds leaves the task with no tags.
    tagDao.clearLinks(taskId)
    for (tagId in tagIds) {
        tagDao.insertLink(TaskTagEntity(taskId, tagId, now))
    }
}
