/*
 * Suspends while a dismissible notice says translation is still running, and returns when it is
 * dismissed or times out.
 */
package com.ixtania.app.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showTranslationBusySnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        message = "Translation is still processing. Please wait...",
        withDismissAction = true
    )
}
