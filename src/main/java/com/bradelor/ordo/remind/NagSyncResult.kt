/*
 * Plain value holder for a success flag, three integers, an action string and a message.
 */
package com.bradelor.ordo.remind

data class NagSyncResult(
    val ok: Boolean,
    val published: Int,
    val id2: Int,
    val id3: Int,
    val action: String,
    val message: String,
)
