/*
 * Passes the given text to the translation gateway with the source and target languages read from
 * both states when the call starts, and suspends until translate returns.
 */
package com.ixtania.app.ui

import androidx.compose.runtime.MutableState
import com.ixtania.app.model.AppLanguage
import com.ixtania.app.translation.TranslationGateway

suspend fun translateOnPermissionResult(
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
