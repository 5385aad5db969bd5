/*
 * Translates the current source transcript, reading the transcript and source language from their
 * states at call time.
 */
package com.ixtania.app.ui

import androidx.compose.runtime.MutableState
import com.ixtania.app.model.AppLanguage
import com.ixtania.app.translation.TranslationGateway

suspend fun translateSourceTranscript(
    gateway: TranslationGateway,
    selected: AppLanguage,
    sourceTranscript: MutableState<String>,
    sourceLanguage: MutableState<AppLanguage>
) {
    // The target comes from selected, not a target-language state, so the result does not depend
    // on whether such a state already holds the new choice.
    gateway.translate(
        text = sourceTranscript.value,
        sourceLanguage = sourceLanguage.value,
        targetLanguage = selected
    )
}
