/*
 * Reports whether a focus action succeeded, the resulting state string, and a message.
 */
package com.bradelor.ordo.core

data class FocusActionResult(val ok: Boolean, val state: String, val message: String)
