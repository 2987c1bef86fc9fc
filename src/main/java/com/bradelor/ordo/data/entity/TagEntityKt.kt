/*
 * Converts between Room's TagEntity and the model Tag, copying all five TagEntity fields both
 * ways.
 */
@file:JvmName("TagEntityKt")

package com.bradelor.ordo.data.entity

import com.bradelor.ordo.model.Tag

fun TagEntity.toTag() = Tag(id = id, name = name, nameKey = nameKey, color = color, createdAt = createdAt)

fun Tag.toEntity() = TagEntity(id = id, name = name, nameKey = nameKey, color = color, createdAt = createdAt)
