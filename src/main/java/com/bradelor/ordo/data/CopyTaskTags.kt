package com.bradelor.ordo.data

import com.bradelor.ordo.data.dao.TagDao
import com.bradelor.ordo.data.entity.TaskTagEntity

// Links every tag in tagIds to the destination task.
internal suspend fun copyTaskTags(tagDao: TagDao, tagIds: List<Long>, dstTaskId: Long, now: Long) {
    // An empty tagIds inserts nothing; every new link carries the same now.
    for (tagId in tagIds) {
        tagDao.insertLink(TaskTagEntity(dstTaskId, tagId, now))
    }
}
