/*
 * Pairs a quadrant key with its title and hint text.
 */
package com.bradelor.ordo.core

data class QuadrantDefinition(val key: String, val title: String, val hint: String)
