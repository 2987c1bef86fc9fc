package com.bradelor.ordo.data

import com.bradelor.ordo.data.entity.TaskTagEntity

// Links each of the given tags to the destination task.
suspend fun OrdoRepository.copyTaskTagsLinks(tagIds: List<Long>, dstTaskId: Long, now: Long) {
    // An empty list inserts nothing. Every new link carries the same now timestamp.
    tagIds.forEach { id -> tagDao.insertLink(TaskTagEntity(dstTaskId, id, now)) }
}
