/*
 * Mutable holder pairing a Long-to-Long map with a dropped counter, starting empty and zero.
 */
package com.bradelor.ordo.core

internal class MergeTagsResult {
    var map: MutableMap<Long, Long> = HashMap()
    var dropped: Int = 0
}
