/*
 * Sends the given previous translation text back through the gateway, using the source and target
 * languages read from both states at call time; the value translate returns is not passed on.
 */
package com.ixtania.app.ui

import androidx.compose.runtime.MutableState
import com.ixtania.app.model.AppLanguage
import com.ixtania.app.translation.TranslationGateway

suspend fun translatePreviousTranslation(
    gateway: TranslationGateway,
    previousTranslation: String,
    sourceLanguage: MutableState<AppLanguage>,
    targetLanguage: MutableState<AppLanguage>
) {
    gateway.translate(
        text = previousTranslation,
        sourceLanguage = sourceLanguage.value,
        targetLanguage = targetLanguage.value
    )
}
