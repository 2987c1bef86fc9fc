package com.bradelor.ordo.core

/** A trend count for a single day. */
data class TrendPoint(val day: Long, val count: Int)
