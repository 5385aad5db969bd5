/*
 * Implements SpeechRecognizerGateway with no recognition behind it: state stays at
 * SpeechState.Idle because nothing ever writes to the private flow, and every control call returns
 * without effect.
 */
package com.ixtania.app.ui

import com.ixtania.app.speech.SpeechRecognizerGateway
import com.ixtania.app.speech.SpeechState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PreviewSpeechRecognizerGateway : SpeechRecognizerGateway {
    private val _state = MutableStateFlow<SpeechState>(SpeechState.Idle)

    override val state: StateFlow<SpeechState> = _state
    override fun isOnDevice(): Boolean = false

    override fun isAvailable(): Boolean = true

    /**
     * Ignores all three arguments, so onFinalResult is never invoked and state never leaves Idle.
     */
    override fun startListening(
        languageTag: String,
        languageName: String,
        onFinalResult: (String) -> Unit
    ) = Unit

    override fun stopListening() = Unit

    override fun cancelListening() = Unit

    override fun destroy() = Unit
}
