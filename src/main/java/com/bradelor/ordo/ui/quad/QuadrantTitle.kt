package com.bradelor.ordo.ui.quad

/** A title and hint label placed at a point with an anchor. */
internal data class QuadrantTitle(val x: Float, val y: Float, val title: String, val hint: String, val anchor: LabelAnchor = LabelAnchor.START)
