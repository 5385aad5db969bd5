/*
 * Checks the Android speech gateway directly against Robolectric's shadow recognizer, using the
 * French locale throughout. Each start idles the main looper so the recognizer exists before a
 * test triggers callbacks on the latest one. Every final text the gateway hands on is recorded
 * together with the gateway state at that moment. The cases cover a missing recognition service,
 * repeat starts, blank partials and finals, errors after a stop, mapped errors and the on-device
 * language fallback.
 */
package com.ixtania.app.speech

import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class AndroidSpeechRecognizerGatewayTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val gateway = AndroidSpeechRecognizerGateway(context)
    /**
     * Pairs each delivered text with the state seen inside the callback, so a test can show the
     * gateway had already returned to Idle.
     */
    private val heard = mutableListOf<Pair<String, SpeechState>>()

    private fun registerService() = shadowOf(context.packageManager).addResolveInfoForIntent(
        Intent(RecognitionService.SERVICE_INTERFACE),
        ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "Recognizer" } }
    )

    private fun start() {
        gateway.startListening("fr-FR", "French") { heard += it to gateway.state.value }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    private fun results(text: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    @Test
    fun withoutARecognitionServiceTheErrorCannotBeRetried() {
        start()
        assertFalse((gateway.state.value as SpeechState.Error).canRetry)
    }

    @Test
    fun listeningShowsPartialsAndHandsOnTheFinalTextOnceIdle() {
        registerService()
        start()
        val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        start()
        assertSame("a start while Listening is dropped", first, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer().triggerOnPartialResults(results("Bon"))
        // A blank partial leaves the earlier "Bon" in place.
        recognizer().triggerOnPartialResults(results(" "))
        assertEquals(SpeechState.Listening("Bon"), gateway.state.value)
        // The final " Bonjour " is trimmed, and the gateway is already Idle when the callback
        // reads its state.
        recognizer().triggerOnResults(results(" Bonjour "))
        assertEquals(listOf("Bonjour" to SpeechState.Idle), heard)
    }

    @Test
    fun endingsWithoutWordsAndErrors() {
        registerService()
        start()
        // A final result made only of spaces becomes a retryable Error, and nothing is handed on.
        recognizer().triggerOnResults(results(" "))
        assertTrue((gateway.state.value as SpeechState.Error).canRetry)
        assertTrue(heard.isEmpty())

        start()
        // After stopListening, a no-match error ends quietly in Idle instead of an Error.
        gateway.stopListening()
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals(SpeechState.Idle, gateway.state.value)

        start()
        // Other errors carry the mapper's message for the language name, together with the raw
        // code.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        assertEquals(
            SpeechState.Error(
                SpeechErrorMapper.mapErrorCodeToMessage(SpeechRecognizer.ERROR_NETWORK, "French"),
                errorCode = SpeechRecognizer.ERROR_NETWORK
            ),
            gateway.state.value
        )
    }

    @Test
    fun onDeviceLanguageUnavailableFallsBackOnceAndTheLocaleThenSkipsOnDevice() {
        registerService()
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        start()
        assertTrue(gateway.isOnDevice())
        // The first language-unavailable error during on-device recognition switches to the system
        // recognizer and keeps listening. A second one is reported, and the next start for the
        // same locale stays off the device.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)
        assertFalse(gateway.isOnDevice())
        assertEquals(SpeechState.Listening(), gateway.state.value)
        recognizer().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)
        assertEquals(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE, (gateway.state.value as SpeechState.Error).errorCode)
        start()
        assertFalse(gateway.isOnDevice())
    }
}
