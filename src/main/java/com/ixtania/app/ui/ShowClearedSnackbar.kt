/*
 * Suspends until the host's cleared-text confirmation, which has no dismiss button, goes away.
 */
package com.ixtania.app.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showClearedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        message = "Spoken words & translation cleared"
    )
}
