/*
 * Holds the inserted and truncated counts and an optional error from an import.
 */
package com.bradelor.ordo.ui.mine

data class SubscriptionImportOutcome(
    val inserted: Int = 0,
    val truncated: Int = 0,
    val error: String? = null,
)
