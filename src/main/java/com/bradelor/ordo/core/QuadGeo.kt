package com.bradelor.ordo.core

/** 象限布局的几何信息。 */
data class QuadGeo(
    val width: Float,
    val height: Float,
    val cellWidth: Float,
    val cellHeight: Float,
    val gap: Float,
    val padding: Float,
)
