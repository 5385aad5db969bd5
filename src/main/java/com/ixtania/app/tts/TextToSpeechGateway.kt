/*
 * Defines how text is spoken in an app language, how playback is stopped and the engine released,
 * and how its state is observed.
 */
package com.ixtania.app.tts

import com.ixtania.app.model.AppLanguage
import kotlinx.coroutines.flow.StateFlow

interface TextToSpeechGateway {
    val state: StateFlow<TextToSpeechState>
    fun speak(text: String, language: AppLanguage)
    fun stop()
    fun shutdown()
    fun openVoiceDataInstall()
}
