package com.ixtania.app.translation

sealed interface TranslationState {
    data object Idle : TranslationState
    data class DownloadingModel(
        val sourceLanguage: String,
        val targetLanguage: String,
        val description: String
    ) : TranslationState
    data class Translating(val sourceText: String) : TranslationState
    /**
     * translatedText is the translation; source is the text it was made from.
     */
    data class Success(val translatedText: String, val source: String) : TranslationState
    data class Error(val message: String, val retryable: Boolean) : TranslationState
}
