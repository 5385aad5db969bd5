package com.ixtania.app.model

/**
 * Represents a language option in the IxtaNia interface.
 * Includes ISO code, locale for Android SpeechRecognizer, and regional flag/label.
 */
data class AppLanguage(
    val name: String,
    val region: String,
    val code: String,
    val locale: String,
    val flag: String
)
