/*
 * Shows a dismissable snackbar saying microphone permission is needed, naming the current source
 * language by its enum name.
 */
package com.ixtania.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.ixtania.app.model.AppLanguage

suspend fun showMicPermissionSnackbar(
    snackbarHostState: SnackbarHostState,
    sourceLanguage: MutableState<AppLanguage>
) {
    // Suspends the caller until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar(
        message = "Microphone permission is required to listen to speech " +
            "in ${sourceLanguage.value.name}.",
        withDismissAction = true
    )
}
