/*
 * Suspends while a dismissible hint asks for speech before translation and playback, and returns
 * once it closes.
 */
package com.ixtania.app.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showSpeakFirstSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        message = "Speak first to translate and hear playback.",
        withDismissAction = true
    )
}
