package com.bradelor.ordo.core

/** A trend point with its plotted x/y position. */
data class TrendPointXY(val x: Float, val y: Float, val count: Int, val day: Long)
