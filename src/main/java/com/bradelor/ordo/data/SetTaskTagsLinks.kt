package com.bradelor.ordo.data

import com.bradelor.ordo.data.entity.TaskTagEntity

import java.util.ArrayList

// Replaces the task's tag links: clears the existing ones, then links each given tag.
suspend fun OrdoRepository.setTaskTagsLinks(taskId: Long, tagIds: ArrayList<Long>, now: Long) {
    // Clear first, or the new links would be wiped too. An empty tagIds leaves the task with no
    // tags.
    tagDao.clearLinks(taskId)
    tagIds.forEach { id -> tagDao.insertLink(TaskTagEntity(taskId, id, now)) }
}
