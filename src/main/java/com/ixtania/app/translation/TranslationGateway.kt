package com.ixtania.app.translation

import com.ixtania.app.model.AppLanguage
import kotlinx.coroutines.flow.StateFlow

/**
 * Results are reported only through state; translate returns once the request is started.
 */
interface TranslationGateway {
    val state: StateFlow<TranslationState>
    suspend fun translate(text: String, sourceLanguage: AppLanguage, targetLanguage: AppLanguage)
    fun retryLastTranslation()
    fun reset()
    fun close()
}
