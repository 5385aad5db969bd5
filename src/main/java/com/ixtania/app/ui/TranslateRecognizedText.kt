/*
 * Hands recognized text to the gateway with the languages currently held in the source and target
 * states, and suspends until the translation call finishes.
 */
package com.ixtania.app.ui

import androidx.compose.runtime.MutableState
import com.ixtania.app.model.AppLanguage
import com.ixtania.app.translation.TranslationGateway

suspend fun translateRecognizedText(
    gateway: TranslationGateway,
    text: String,
    sourceLanguage: MutableState<AppLanguage>,
    targetLanguage: MutableState<AppLanguage>
) {
    gateway.translate(
        text = text,
        sourceLanguage = sourceLanguage.value,
        targetLanguage = targetLanguage.value
    )
}
