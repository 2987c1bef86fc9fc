package com.bradelor.ordo.core

import java.time.ZoneId

/**
 * Internal to the ICS parser: ms always travels with its all-day flag and zone.
 */
internal data class IcsTime(val ms: Long, val allDay: Boolean, val zone: ZoneId)
