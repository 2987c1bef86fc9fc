package com.bradelor.ordo.ui.quad

/**
 * Where a chart label sits relative to its x position.
 */
internal enum class LabelAnchor { START, MIDDLE, END }
