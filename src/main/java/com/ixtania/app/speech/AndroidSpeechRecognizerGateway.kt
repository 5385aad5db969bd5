/*
 * Wraps Android's SpeechRecognizer behind SpeechRecognizerGateway, reporting progress as a
 * StateFlow of SpeechState and passing the final transcript to a callback. startListening uses an
 * on-device recognizer when the API level, the service and the per-locale memory allow it, and
 * otherwise uses the system recognizer; startInternal then attaches a listener and starts it with
 * a free-form intent. If the on-device path fails at start or with certain error codes,
 * fallbackToSystemRecognizer retries once with the system recognizer and marks the locale so that
 * later sessions skip on-device. The public entry points run on the main thread, and
 * cleanupInternal releases the current instance before a new one is made and before any terminal
 * state is set.
 */
package com.ixtania.app.speech

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AndroidSpeechRecognizerGateway(
    context: Context
) : SpeechRecognizerGateway {

    /**
     * The application context avoids holding an Activity and is used for availability checks,
     * recognizer creation and the calling package extra.
     */
    private val appContext = context.applicationContext
    /**
     * runOnMainThread uses this to post work that arrives from other threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null between sessions and after every cleanupInternal call.
     */
    private var speechRecognizer: SpeechRecognizer? = null

    private val _state = MutableStateFlow<SpeechState>(SpeechState.Idle)
    override val state: StateFlow<SpeechState> = _state.asStateFlow()

    /**
     * Set by startListening and invoked only from onResults with a non-blank transcript.
     */
    private var resultCallback: ((String) -> Unit)? = null

    // Flags to manage intentional state
    private var isExplicitlyCancelling = false
    /**
     * Both flags are cleared only by startListening; while either one is set, onError ends the
     * session in Idle instead of Error for the matching cases.
     */
    private var isExplicitlyStopping = false
    
    // Fallback tracking
    private var isOnDevice = false
    override fun isOnDevice(): Boolean = isOnDevice
    /**
     * Stops fallback from running twice in one session. It is reset per startListening call.
     */
    private var isRetryingWithSystemFallback = false
    /**
     * Kept for the gateway's lifetime: once "hi-IN" fails on-device, every later hi-IN session
     * goes straight to the system recognizer.
     */
    private val unavailableOnDeviceLocales = mutableSetOf<String>()
    
    /**
     * These defaults apply only until the first startListening call. They feed the intent and the
     * error messages.
     */
    private var currentLanguageTag: String = "en-US"
    private var currentLanguageName: String = "English"

    override fun isAvailable(): Boolean {
        return SpeechRecognizer.isRecognitionAvailable(appContext)
    }

    override fun startListening(
        languageTag: String,
        languageName: String,
        onFinalResult: (String) -> Unit
    ) {
        runOnMainThread {
            // A second start during an active session is ignored, while Idle and Error both allow
            // a new start.
            if (_state.value is SpeechState.Listening || _state.value is SpeechState.Processing) {
                return@runOnMainThread
            }

            if (!isAvailable()) {
                // Not retryable, because no recognition service exists at all.
                _state.value = SpeechState.Error(
                    message = "Speech recognition is not available on this device. Please verify that a speech service is enabled in system settings.",
                    canRetry = false
                )
                return@runOnMainThread
            }

            // Clean up any existing instance
            cleanupInternal()

            // Any previous instance has already been released, so the new session cannot receive
            // the old instance's callbacks.
            currentLanguageTag = languageTag
            currentLanguageName = languageName
            resultCallback = onFinalResult
            // Clearing the flags keeps a stop or cancel from the previous session from silencing
            // this session's errors.
            isExplicitlyCancelling = false
            isExplicitlyStopping = false
            isRetryingWithSystemFallback = false

            // Decide if we should try on-device
            val isOnDeviceSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    SpeechRecognizer.isOnDeviceRecognitionAvailable(appContext) &&
                    !unavailableOnDeviceLocales.contains(languageTag)

            // On-device needs API 31 (S) or later, a device that supports it, and a locale that
            // has not failed before.
            if (isOnDeviceSupported) {
                try {
                    val onDeviceRec = SpeechRecognizer.createOnDeviceSpeechRecognizer(appContext)
                    isOnDevice = true
                    speechRecognizer = onDeviceRec
                    Log.d(TAG, "Attempting on-device SpeechRecognizer for $languageName ($languageTag)")
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to create on-device SpeechRecognizer, using system fallback", e)
                    // A creation failure counts as the locale being unavailable on-device.
                    unavailableOnDeviceLocales.add(languageTag)
                    isOnDevice = false
                    speechRecognizer = createSystemRecognizer()
                }
            } else {
                isOnDevice = false
                speechRecognizer = createSystemRecognizer()
                Log.d(TAG, "Using system SpeechRecognizer for $languageName ($languageTag)")
            }

            // If createSystemRecognizer returned null, startInternal turns that into a retryable
            // Error.
            startInternal()
        }
    }

    /**
     * Returns null rather than throwing, and clears isOnDevice even when it fails.
     */
    private fun createSystemRecognizer(): SpeechRecognizer? {
        isOnDevice = false
        return try {
            SpeechRecognizer.createSpeechRecognizer(appContext)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create standard SpeechRecognizer", e)
            null
        }
    }

    private fun startInternal() {
        val recognizer = speechRecognizer
        if (recognizer == null) {
            // Reached when system recognizer creation has failed.
            _state.value = SpeechState.Error(
                "Could not initialize speech recognition service.",
                canRetry = true
            )
            return
        }

        // The listener is attached to each new instance, so the fallback recognizer reports into
        // the same state flow.
        recognizer.setRecognitionListener(createListener())

        // The same tag is sent as both language and preference. Partial results feed
        // onPartialResults, and one result is requested.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, currentLanguageTag)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, currentLanguageTag)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, appContext.packageName)
        }

        try {
            recognizer.startListening(intent)
            // Listening is set as soon as startListening returns, before onReadyForSpeech fires.
            _state.value = SpeechState.Listening(partialText = "", rmsDb = 0f)
        } catch (e: Exception) {
            Log.e(TAG, "Exception starting speech recognizer", e)
            // If the on-device recognizer failed to start, retry with the system recognizer
            if (isOnDevice() && !isRetryingWithSystemFallback) {
                // The fallback runs at most once. After it, isOnDevice is false, so a second
                // failure takes the else branch.
                fallbackToSystemRecognizer()
            } else {
                // The instance is released before the error is published.
                cleanupInternal()
                _state.value = SpeechState.Error(
                    message = "Failed to start speech recognition: ${e.localizedMessage ?: "Unknown error"}",
                    canRetry = true
                )
            }
        }
    }

    private fun fallbackToSystemRecognizer() {
        runOnMainThread {
            Log.i(TAG, "Falling back to system speech recognizer for $currentLanguageName ($currentLanguageTag)")
            // The flag and the locale mark are set before startInternal, so a repeated failure
            // ends in Error.
            isRetryingWithSystemFallback = true
            unavailableOnDeviceLocales.add(currentLanguageTag) // Remember to skip on-device for this locale
            
            cleanupInternal()
            
            // Assign standard speech recognizer
            isOnDevice = false
            speechRecognizer = createSystemRecognizer()
            
            startInternal()
        }
    }

    override fun stopListening() {
        runOnMainThread {
            val current = _state.value
            // Only a Listening session can be stopped; in any other state the call does nothing.
            // The partial text carries into Processing while the final result arrives through
            // onResults.
            if (current is SpeechState.Listening) {
                isExplicitlyStopping = true
                _state.value = SpeechState.Processing(current.partialText)
                try {
                    speechRecognizer?.stopListening()
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to stop listening cleanly", e)
                    // If stop throws, the state drops straight to Idle instead of waiting for
                    // callbacks that may never come.
                    cleanupInternal()
                    _state.value = SpeechState.Idle
                }
            }
        }
    }

    override fun cancelListening() {
        runOnMainThread {
            // The flag is set before cleanup so that any onError still delivered resolves to Idle.
            isExplicitlyCancelling = true
            cleanupInternal()
            _state.value = SpeechState.Idle
        }
    }

    override fun destroy() {
        runOnMainThread {
            isExplicitlyCancelling = true
            cleanupInternal()
            _state.value = SpeechState.Idle
            // Dropping the callback means no result is delivered. A later startListening sets a
            // new one.
            resultCallback = null
        }
    }

    private fun createListener() = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            val current = _state.value
            // This keeps any partial text while resetting the level.
            if (current is SpeechState.Listening) {
                _state.value = current.copy(rmsDb = 0f)
            } else {
                _state.value = SpeechState.Listening(partialText = "", rmsDb = 0f)
            }
        }

        override fun onBeginningOfSpeech() {
            // No-op
        }

        override fun onRmsChanged(rmsdB: Float) {
            val current = _state.value
            // Level updates are applied only while Listening and are ignored once onEndOfSpeech
            // has moved the state to Processing.
            if (current is SpeechState.Listening) {
                _state.value = current.copy(rmsDb = rmsdB)
            }
        }

        override fun onBufferReceived(buffer: ByteArray?) {
            // No-op
        }

        override fun onEndOfSpeech() {
            // Transition to Processing state when user stops speaking
            val current = _state.value
            // Partial text carries into Processing so the UI can keep showing it.
            val partial = if (current is SpeechState.Listening) current.partialText else ""
            _state.value = SpeechState.Processing(partial)
        }

        override fun onError(errorCode: Int) {
            // After cancel or destroy, every error code ends in Idle.
            if (isExplicitlyCancelling) {
                cleanupInternal()
                _state.value = SpeechState.Idle
                return
            }

            // A user stop often ends with timeout, no-match or client errors, and these are
            // treated as a normal finish.
            if (isExplicitlyStopping && (errorCode == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || 
                errorCode == SpeechRecognizer.ERROR_NO_MATCH || errorCode == SpeechRecognizer.ERROR_CLIENT)) {
                cleanupInternal()
                _state.value = SpeechState.Idle
                return
            }

            // If we are on-device, and error code is indicative of missing on-device pack or server issue,
            // let's fallback to system recognizer gracefully
            val shouldFallback = isOnDevice() && !isRetryingWithSystemFallback && (
                    errorCode == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ||
                            errorCode == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ||
                            errorCode == SpeechRecognizer.ERROR_SERVER_DISCONNECTED ||
                            errorCode == SpeechRecognizer.ERROR_SERVER ||
                            errorCode == SpeechRecognizer.ERROR_CLIENT
                    )

            // ERROR_CLIENT reaches this point only when no explicit stop is in progress, because
            // that case returned above.
            if (shouldFallback) {
                Log.i(TAG, "On-device speech pack unavailable (code $errorCode). Transitioning to system speech recognizer.")
                fallbackToSystemRecognizer()
                return
            }

            // Any other error is mapped to a message that includes the language name.
            val errorMessage = SpeechErrorMapper.mapErrorCodeToMessage(errorCode, currentLanguageName)

            cleanupInternal()
            _state.value = SpeechState.Error(
                message = errorMessage,
                errorCode = errorCode
            )
        }

        override fun onResults(results: Bundle?) {
            val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            // A null bundle, a null list or an empty list all give "".
            val recognizedText = matches?.firstOrNull()?.trim() ?: ""

            // The state is Idle before the callback runs, so the callback can start a new session
            // without being blocked by the guard in startListening.
            cleanupInternal()
            _state.value = SpeechState.Idle

            if (recognizedText.isNotBlank()) {
                resultCallback?.invoke(recognizedText)
            } else {
                // A blank transcript replaces Idle with a retryable Error.
                _state.value = SpeechState.Error(
                    message = "No speech detected. Tap the mic to try speaking again.",
                    canRetry = true
                )
            }
        }

        override fun onPartialResults(partialResults: Bundle?) {
            val matches = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            val partial = matches?.firstOrNull()?.trim()
            // Empty partials are ignored, so the last non-empty partial stays on screen.
            if (!partial.isNullOrEmpty()) {
                val listening = _state.value as? SpeechState.Listening
                _state.value = SpeechState.Listening(
                    partialText = partial,
                    rmsDb = listening?.rmsDb ?: 0f
                )
            }
        }

        override fun onEvent(eventType: Int, params: Bundle?) {
            // No-op
        }
    }

    /**
     * It is safe to call when no instance exists. The reference is always nulled, even if cancel
     * or destroy throws.
     */
    private fun cleanupInternal() {
        try {
            speechRecognizer?.cancel()
            speechRecognizer?.destroy()
        } catch (e: Exception) {
            Log.w(TAG, "Error destroying speechRecognizer instance", e)
        }
        speechRecognizer = null
    }

    private fun runOnMainThread(action: () -> Unit) {
        // On the main thread the action runs at once, so the state changes before the caller
        // returns; from other threads it runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post { action() }
        }
    }

    companion object {
        private const val TAG = "IxtaNiaSpeech"
    }
}
