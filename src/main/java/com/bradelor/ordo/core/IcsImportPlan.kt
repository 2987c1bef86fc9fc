/*
 * Holds planIcsImport's sorted drafts plus its duplicate and over-cap counts.
 */
package com.bradelor.ordo.core

data class IcsImportPlan(
    val drafts: List<IcsDraft>,
    val duplicated: Int,
    val truncated: Int,
)
