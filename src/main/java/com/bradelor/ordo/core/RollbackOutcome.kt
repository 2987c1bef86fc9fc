package com.bradelor.ordo.core

/** 回滚结果. */
data class RollbackOutcome(val ok: Boolean, val touched: Boolean)
