/*
 * Serves as the cleanup result of a Compose DisposableEffect: when the effect leaves composition,
 * dispose detaches a lifecycle observer and then releases the speech recognizer, translation and
 * speech-output gateways one after another.
 */
package com.ixtania.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.ixtania.app.speech.SpeechRecognizerGateway
import com.ixtania.app.translation.TranslationGateway
import com.ixtania.app.tts.TextToSpeechGateway

class GatewayDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val speechRecognizerGateway: SpeechRecognizerGateway,
    private val translationGateway: TranslationGateway,
    private val textToSpeechGateway: TextToSpeechGateway
) : DisposableEffectResult {
    override fun dispose() {
        // Detaching first means the owner's lifecycle no longer holds or calls the observer once
        // disposal has run.
        lifecycleOwner.lifecycle.removeObserver(observer)
        speechRecognizerGateway.destroy()
        translationGateway.close()
        textToSpeechGateway.shutdown()
    }
}
