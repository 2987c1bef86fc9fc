package com.bradelor.ordo.ui.quad

/**
 * Private at top level, so only code in this file can use it.
 */
private enum class LabelAnchor { START, MIDDLE, END }
