/*
 * Converts a speech recognizer error code into a user-facing message, naming the requested
 * language in the three language-support cases and falling back to a generic text that shows the
 * raw code.
 */
package com.ixtania.app.speech

import android.speech.SpeechRecognizer

object SpeechErrorMapper {
    /**
     * languageName appears only in the language-support messages, and errorCode is echoed only by
     * the fallback branch.
     */
    fun mapErrorCodeToMessage(errorCode: Int, languageName: String): String {
        // Branches compare against the platform SpeechRecognizer constants; an unlisted code such
        // as 99 yields "Speech recognition error (99). Please try again."
        return when (errorCode) {
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Network timeout while connecting to the speech service."
            SpeechRecognizer.ERROR_NETWORK -> "Network error. An internet connection is required if offline speech packs are unavailable."
            SpeechRecognizer.ERROR_AUDIO -> "Audio recording error. Please check your microphone and try again."
            SpeechRecognizer.ERROR_SERVER -> "Speech service server error. Please try again later."
            SpeechRecognizer.ERROR_CLIENT -> "Speech client error. Please try again."
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech detected. Tap the microphone to speak again."
            SpeechRecognizer.ERROR_NO_MATCH -> "No speech was recognized. Please speak clearly and try again."
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Speech recognizer is busy. Please wait a moment and try again."
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Microphone permission is required to recognize speech."
            SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> "Too many requests to speech service. Please wait a moment."
            SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> "Server disconnected during speech recognition. Please check your network."
            // The two language branches differ in meaning: the first says the recognizer lacks the
            // language entirely, the second that its speech pack is missing right now.
            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "$languageName is not supported by your device's speech recognizer."
            SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "$languageName speech pack is currently unavailable on this device."
            SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT -> "Cannot verify language support for $languageName on this device."
            else -> "Speech recognition error ($errorCode). Please try again."
        }
    }
}
