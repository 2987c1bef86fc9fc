/*
 * Carries the remote time text and newer flag for the download confirmation.
 */
package com.bradelor.ordo.ui.mine

data class CloudDownloadConfirm(val remoteNewer: Boolean, val remoteTimeText: String)
