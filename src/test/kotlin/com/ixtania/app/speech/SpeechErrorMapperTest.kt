/*
 * Pins two message forms of the speech error mapper: language errors name the spoken language, and
 * a code it does not list, here 99, shows that number in a generic retry message.
 */
package com.ixtania.app.speech

import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Test

class SpeechErrorMapperTest {
    @Test
    fun languageErrorsNameTheLanguageAndUnlistedCodesShowTheirNumber() {
        assertEquals(
            "Hindi is not supported by your device's speech recognizer.",
            SpeechErrorMapper.mapErrorCodeToMessage(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, "Hindi")
        )
        assertEquals("Speech recognition error (99). Please try again.", SpeechErrorMapper.mapErrorCodeToMessage(99, "Hindi"))
    }
}
