package com.bradelor.ordo.core

import java.time.ZoneId

/**
 * File-private: ms always travels with its all-day flag and zone.
 */
private data class IcsTime(val ms: Long, val allDay: Boolean, val zone: ZoneId)
