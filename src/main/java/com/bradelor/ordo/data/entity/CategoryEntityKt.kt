/*
 * Maps category rows to TaskCategory models and back, copying id, name, color, sort and createdAt
 * unchanged.
 */
@file:JvmName("CategoryEntityKt")

package com.bradelor.ordo.data.entity

import com.bradelor.ordo.model.TaskCategory

fun CategoryEntity.toTaskCategory(): TaskCategory =
    TaskCategory(id = id, name = name, color = color, sort = sort, createdAt = createdAt)

fun TaskCategory.toEntity(): CategoryEntity =
    CategoryEntity(id = id, name = name, color = color, sort = sort, createdAt = createdAt)
