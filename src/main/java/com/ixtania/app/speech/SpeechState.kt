/*
 * Models recognition progress as idle, listening with partial text and input level, processing, or
 * an error that defaults to retryable.
 */
package com.ixtania.app.speech

sealed interface SpeechState {
    data object Idle : SpeechState
    data class Listening(
        val partialText: String = "",
        val rmsDb: Float = 0f
    ) : SpeechState
    data class Processing(val partialText: String = "") : SpeechState
    data class Error(
        val message: String,
        val errorCode: Int? = null,
        val canRetry: Boolean = true
    ) : SpeechState
}
