package com.bradelor.ordo.core

/** 柱状图每一根柱的数据。 */
data class QuadrantBar(val quad: Int, val title: String, val count: Int, val ratio: Float, val percent: Int)
