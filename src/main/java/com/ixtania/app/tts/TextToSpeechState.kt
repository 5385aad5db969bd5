package com.ixtania.app.tts

/**
 * Speaking is set only from onStart for the current utterance. VoiceDataMissing, unlike Error,
 * means openVoiceDataInstall may resolve the problem.
 */
sealed class TextToSpeechState {
    /**
     * Default idle state.
     */
    object Idle : TextToSpeechState()

    /**
     * Synthesis engine is initializing.
     */
    object Initializing : TextToSpeechState()

    /**
     * Audio is currently being played.
     * @param utteranceId ID of the current utterance.
     * @param languageName Name of the language being spoken.
     */
    data class Speaking(val utteranceId: String, val languageName: String) : TextToSpeechState()

    /**
     * An error occurred during TTS initialization or playback.
     */
    data class Error(val message: String) : TextToSpeechState()

    /**
     * Text-to-speech data is missing for the target language.
     */
    data class VoiceDataMissing(val languageName: String, val message: String) : TextToSpeechState()
}
