/*
 * Checks the Android text-to-speech gateway against Robolectric's shadow engine by firing its init
 * and utterance callbacks by hand and running the main looper to deliver them. Each test builds
 * its own gateway, and with it a new engine that the test then drives. The tests cover requests
 * made before the engine is ready, shutdown and failed init, missing languages or voices, and how
 * engine error codes map to gateway states.
 */
package com.ixtania.app.tts

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.test.core.app.ApplicationProvider
import com.ixtania.app.model.supportedLanguages
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AndroidTextToSpeechGatewayTest {
    private val gateway = AndroidTextToSpeechGateway(ApplicationProvider.getApplicationContext())
    private val hindi = supportedLanguages.first { it.code == "HI" }
    private val engine get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Reporting success only calls the listener; idling the looper then runs whatever work the
     * gateway posts to the main thread.
     */
    private fun init() {
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        looper.idle()
    }

    /** Speaks and runs the main looper just until onStart has set Speaking, returning its utterance id. */
    private fun speaking(): String {
        gateway.speak("namaste", hindi)
        looper.runOneTask()
        looper.runOneTask()
        return (gateway.state.value as TextToSpeechState.Speaking).utteranceId
    }

    @Test
    fun speakBeforeInitIsReplayedOnceOnInit() {
        // Registering hi-IN as available is what lets the replayed request reach the engine;
        // without it, speaking fails as in unsupportedLanguageAndUninstalledVoices.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("hi-IN"))
        gateway.speak(" namaste ", hindi)
        assertEquals(TextToSpeechState.Initializing, gateway.state.value)
        init()
        // The spaces around the text are gone, and the list has exactly one entry, so the request
        // queued before init was spoken once.
        assertEquals(listOf("namaste"), engine.spokenTextList)
    }

    @Test
    fun stopBeforeInitDropsThePendingRequest() {
        gateway.speak("namaste", hindi)
        gateway.stop()
        init()
        assertTrue(engine.spokenTextList.isEmpty())
    }

    @Test
    fun failedInitKeepsItsErrorAndShutdownReleasesTheEngine() {
        val failed = engine
        failed.onInitListener.onInit(TextToSpeech.ERROR)
        looper.idle()
        gateway.speak("namaste", hindi)
        // Speaking after a failed init leaves the init error in place rather than starting a new
        // attempt.
        assertEquals(TextToSpeechState.Error("Voice engine initialization failed on this device."), gateway.state.value)
        gateway.shutdown()
        assertTrue(failed.isShutdown)

        val early = AndroidTextToSpeechGateway(ApplicationProvider.getApplicationContext())
        val pending = engine
        early.shutdown()
        // Init succeeds only after shutdown, yet the engine still ends up shut down, and the
        // gateway stays Initializing instead of speaking.
        pending.onInitListener.onInit(TextToSpeech.SUCCESS)
        looper.idle()
        assertTrue(pending.isShutdown)
        early.speak("namaste", hindi)
        assertEquals(TextToSpeechState.Initializing, early.state.value)
    }

    @Test
    fun unsupportedLanguageAndUninstalledVoices() {
        init()
        gateway.speak("namaste", hindi)
        assertTrue(gateway.state.value is TextToSpeechState.Error)
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("hi-IN"))
        // The notInstalled feature marks this voice's data as absent, so the language is known but
        // the result is VoiceDataMissing and nothing is spoken.
        ShadowTextToSpeech.addVoice(Voice("hi", Locale.forLanguageTag("hi-IN"), 400, 200, false, setOf("notInstalled")))
        gateway.speak("namaste", hindi)
        assertEquals("Hindi", (gateway.state.value as TextToSpeechState.VoiceDataMissing).languageName)
        assertNull(engine.lastSpokenText)
    }

    @Test
    fun engineErrorsMapToStatesAndLateCallbacksAreIgnored() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("hi-IN"))
        init()
        // TextToSpeech.ERROR is -1, so the generic message shows that raw code.
        val expected = mapOf(
            TextToSpeech.ERROR_SERVICE to TextToSpeechState.VoiceDataMissing(
                "Hindi", "Voice data for Hindi is not installed on this device. Install voice data to enable playback."
            ),
            TextToSpeech.ERROR_NETWORK to TextToSpeechState.Error("Network error while synthesizing Hindi voice."),
            TextToSpeech.ERROR_OUTPUT to TextToSpeechState.Error("Audio output device error."),
            TextToSpeech.ERROR_SYNTHESIS to TextToSpeechState.Error("Speech synthesis error for Hindi."),
            TextToSpeech.ERROR to TextToSpeechState.Error("Voice playback error (-1).")
        )
        // speaking() casts the state to Speaking, so each pass also checks that a new request
        // recovers from the previous pass's error state.
        for ((code, state) in expected) {
            val id = speaking()
            engine.utteranceProgressListener.onError(id, code)
            looper.idle()
            // The engine's own onDone for this utterance, queued before the error, and a late onStart
            // both come after the error has ended the utterance.
            engine.utteranceProgressListener.onStart(id)
            looper.idle()
            // The late callbacks leave the mapped state unchanged.
            assertEquals(state, gateway.state.value)
        }
    }
}
