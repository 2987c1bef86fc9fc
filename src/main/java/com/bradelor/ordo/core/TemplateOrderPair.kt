package com.bradelor.ordo.core

/** A new sort order for one id. */
data class TemplateOrderPair(val id: Long, val sortOrder: Int)
