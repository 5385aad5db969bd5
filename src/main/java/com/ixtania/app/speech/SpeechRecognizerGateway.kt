/*
 * Abstracts a speech recognizer: callers start, stop or cancel sessions, watch progress through
 * state, and get final text through a callback.
 */
package com.ixtania.app.speech

import kotlinx.coroutines.flow.StateFlow

interface SpeechRecognizerGateway {
    val state: StateFlow<SpeechState>
    fun isAvailable(): Boolean
    fun isOnDevice(): Boolean
    fun startListening(languageTag: String, languageName: String, onFinalResult: (String) -> Unit)
    fun stopListening()
    fun cancelListening()
    fun destroy()
}
