/*
 * Implements TextToSpeechGateway without speaking anything: the exposed state is fixed at
 * TextToSpeechState.Idle, since the private mutable flow is never updated and every call returns
 * at once.
 */
package com.ixtania.app.ui

import com.ixtania.app.model.AppLanguage
import com.ixtania.app.tts.TextToSpeechGateway
import com.ixtania.app.tts.TextToSpeechState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PreviewTextToSpeechGateway : TextToSpeechGateway {
    private val _state = MutableStateFlow<TextToSpeechState>(TextToSpeechState.Idle)

    override val state: StateFlow<TextToSpeechState> = _state

    /**
     * Drops the text and language, so no speech starts.
     */
    override fun speak(text: String, language: AppLanguage) = Unit

    override fun stop() = Unit

    override fun openVoiceDataInstall() = Unit

    override fun shutdown() = Unit
}
