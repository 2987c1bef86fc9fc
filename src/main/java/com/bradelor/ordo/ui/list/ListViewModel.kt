/*
 * Fixes the debounce delay, in milliseconds, for list screen search.
 */
package com.bradelor.ordo.ui.list

private const val SEARCH_DEBOUNCE_MS = 120L
