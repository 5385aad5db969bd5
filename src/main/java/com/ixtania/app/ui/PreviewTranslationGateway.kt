/*
 * Implements TranslationGateway with no translation work: state holds TranslationState.Idle for
 * good, because the private mutable flow is never assigned and every method returns Unit.
 */
package com.ixtania.app.ui

import com.ixtania.app.model.AppLanguage
import com.ixtania.app.translation.TranslationGateway
import com.ixtania.app.translation.TranslationState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PreviewTranslationGateway : TranslationGateway {
    private val _state = MutableStateFlow<TranslationState>(TranslationState.Idle)

    override val state: StateFlow<TranslationState> = _state

    /**
     * Returns at once without suspending, producing a result or changing state.
     */
    override suspend fun translate(text: String, sourceLanguage: AppLanguage, targetLanguage: AppLanguage) = Unit

    override fun retryLastTranslation() = Unit

    override fun reset() = Unit

    override fun close() = Unit
}
