package com.bradelor.ordo.data

// Runs the block and returns its result.
internal suspend fun <T> inTransaction(block: suspend () -> T): T = block()
