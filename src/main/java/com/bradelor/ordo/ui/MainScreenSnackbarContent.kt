/*
 * Holds a SnackbarHostState and, when invoked, shows its queued snackbars through a SnackbarHost.
 */
package com.bradelor.ordo.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class MainScreenSnackbarContent(private val snackbarHostState: SnackbarHostState) {
    @Composable
    operator fun invoke() {
        SnackbarHost(snackbarHostState)
    }
}
