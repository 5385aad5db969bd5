/*
 * Wraps the Android TextToSpeech engine behind TextToSpeechGateway and publishes its progress as a
 * StateFlow of TextToSpeechState. The engine is created in init and reports readiness later. A
 * speak call made before then is kept as a single pending request and replayed once init succeeds.
 * Speaking checks whether the language is available, picks a matching offline voice when there is
 * one, sets the language and starts an utterance whose id is recorded. Engine callbacks are posted
 * to the main thread and change state only when their utterance id matches the recorded one, so
 * stop, shutdown or a newer speak turn older callbacks into no-ops.
 */
package com.ixtania.app.tts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.ixtania.app.model.AppLanguage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Locale

class AndroidTextToSpeechGateway(
    context: Context
) : TextToSpeechGateway {

    /**
     * The application context keeps the gateway from holding an Activity. Starting activities from
     * it needs FLAG_ACTIVITY_NEW_TASK, which is why every intent below adds that flag.
     */
    private val appContext = context.applicationContext
    /**
     * Engine callbacks may arrive off the main thread. Posting them here means the mutable fields
     * below are read and written on one thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The state starts as Initializing because the engine built in init has not yet reported its
     * status.
     */
    private val _state = MutableStateFlow<TextToSpeechState>(TextToSpeechState.Initializing)
    override val state: StateFlow<TextToSpeechState> = _state.asStateFlow()

    private var tts: TextToSpeech? = null
    private var isInitialized = false
    private var initFailed = false
    /**
     * This is the only utterance whose callbacks may change state. It is cleared by done, by
     * error, by stop, by shutdown and when the engine refuses to start.
     */
    private var currentUtteranceId: String? = null
    /**
     * This name feeds Speaking.languageName and the error messages. When it is null, those fall
     * back to generic wording.
     */
    private var currentSpeakingLanguage: String? = null
    private var currentTargetLocale: Locale? = null
    /**
     * Only one request is kept. A second speak before the engine is ready replaces the first, so
     * only the latest text plays.
     */
    private var pendingSpeakRequest: PendingSpeak? = null

    init {
        tts = TextToSpeech(appContext) { status ->
            mainHandler.post {
                // A callback that arrives after shutdown finds no engine and is ignored.
                if (tts == null) return@post
                // The utterance listener is attached only after success, and before the pending
                // request is replayed, so that request's callbacks are received.
                if (status == TextToSpeech.SUCCESS) {
                    isInitialized = true
                    setupUtteranceListener()
                    _state.value = TextToSpeechState.Idle
                    // Play any pending request that started before TTS was ready
                    val pending = pendingSpeakRequest
                    // The request is cleared before it is replayed so that it plays at most once.
                    pendingSpeakRequest = null
                    if (pending != null) {
                        // isInitialized is already true at this point, so speak goes straight to
                        // the engine path instead of queueing again.
                        speak(pending.text, pending.language)
                    }
                } else {
                    isInitialized = false
                    // initFailed lets later speak calls report this failure at once instead of
                    // queueing a request that will never be replayed.
                    initFailed = true
                    _state.value = TextToSpeechState.Error(
                        message = "Voice engine initialization failed on this device."
                    )
                }
            }
        }
    }

    private fun setupUtteranceListener() {
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                mainHandler.post {
                    // Stale callbacks are filtered out here. For example, if A is spoken and then
                    // B, A's callbacks carry A's id, which no longer matches, so they are ignored.
                    if (utteranceId != null && utteranceId == currentUtteranceId) {
                        _state.value = TextToSpeechState.Speaking(
                            utteranceId = utteranceId,
                            languageName = currentSpeakingLanguage ?: "translation"
                        )
                    }
                }
            }

            override fun onDone(utteranceId: String?) {
                mainHandler.post {
                    if (utteranceId != null && utteranceId == currentUtteranceId) {
                        // Clearing the id here means any later callback for this utterance is
                        // ignored.
                        currentUtteranceId = null
                        currentSpeakingLanguage = null
                        currentTargetLocale = null
                        _state.value = TextToSpeechState.Idle
                    }
                }
            }

            @Deprecated("Deprecated in Java", ReplaceWith("onError(utteranceId, -1)"))
            override fun onError(utteranceId: String?) {
                // The old overload passes the generic TextToSpeech.ERROR, which lands in the else
                // branch and yields "Voice playback error (-1)."
                onError(utteranceId, TextToSpeech.ERROR)
            }

            override fun onError(utteranceId: String?, errorCode: Int) {
                mainHandler.post {
                    if (utteranceId != null && utteranceId == currentUtteranceId) {
                        // The name is captured before the fields are cleared, because the messages
                        // below still need it.
                        val langName = currentSpeakingLanguage ?: "this language"
                        currentUtteranceId = null
                        currentSpeakingLanguage = null
                        currentTargetLocale = null

                        // Map engine error codes to user-facing states
                        when (errorCode) {
                            // Not-installed and service errors are reported as VoiceDataMissing,
                            // not Error, so callers can offer openVoiceDataInstall.
                            TextToSpeech.ERROR_NOT_INSTALLED_YET,
                            TextToSpeech.ERROR_SERVICE -> {
                                _state.value = TextToSpeechState.VoiceDataMissing(
                                    languageName = langName,
                                    message = "Voice data for $langName is not installed on this device. Install voice data to enable playback."
                                )
                            }
                            TextToSpeech.ERROR_NETWORK,
                            TextToSpeech.ERROR_NETWORK_TIMEOUT -> {
                                _state.value = TextToSpeechState.Error(
                                    message = "Network error while synthesizing $langName voice."
                                )
                            }
                            TextToSpeech.ERROR_OUTPUT -> {
                                _state.value = TextToSpeechState.Error(
                                    message = "Audio output device error."
                                )
                            }
                            TextToSpeech.ERROR_SYNTHESIS -> {
                                _state.value = TextToSpeechState.Error(
                                    message = "Speech synthesis error for $langName."
                                )
                            }
                            else -> {
                                _state.value = TextToSpeechState.Error(
                                    message = "Voice playback error ($errorCode)."
                                )
                            }
                        }
                    }
                }
            }
        })
    }

    override fun speak(text: String, language: AppLanguage) {
        // Blank or whitespace-only text returns without touching the state or any pending request.
        val cleanText = text.trim()
        if (cleanText.isEmpty()) return

        // Callers may speak before the engine is ready. The request is replayed from the init
        // callback. After a failed init, no callback will come, so the failure is shown again.
        if (!isInitialized) {
            if (initFailed) {
                _state.value = TextToSpeechState.Error(
                    message = "Voice engine initialization failed on this device."
                )
                return
            }
            // Queue this utterance to play right after initialization is completed
            pendingSpeakRequest = PendingSpeak(cleanText, language)
            // The state is reset to Initializing in case an earlier call had changed it while the
            // engine was starting.
            _state.value = TextToSpeechState.Initializing
            return
        }

        val engine = tts ?: run {
            _state.value = TextToSpeechState.Error(message = "Text-to-speech engine is not available.")
            return
        }

        // The same locale drives the availability check, voice matching and setLanguage.
        val targetLocale = resolveLocale(language)

        // Language support & missing data check
        val langAvailable = engine.isLanguageAvailable(targetLocale)
        // The availability query rejects the language before any voice or language is changed on
        // the engine.
        if (langAvailable == TextToSpeech.LANG_NOT_SUPPORTED) {
            _state.value = TextToSpeechState.Error(
                message = "${language.name} voice playback is not supported by your device's speech engine."
            )
            return
        }
        if (langAvailable == TextToSpeech.LANG_MISSING_DATA) {
            _state.value = TextToSpeechState.VoiceDataMissing(
                languageName = language.name,
                message = "Voice data for ${language.name} is not installed on this device. Install voice data to enable playback."
            )
            return
        }

        // Voice status/not installed detection fallback
        try {
            // voices can be null or empty, and reading it can throw. Either way the code falls
            // through to setLanguage.
            val availableVoices = engine.voices
            if (!availableVoices.isNullOrEmpty()) {
                val matchingVoices = availableVoices.filter {
                    // Voices are matched on the language code only, so any regional variant
                    // qualifies. For example, a target of en-IN accepts an en-US voice.
                    it.locale.language.equals(targetLocale.language, ignoreCase = true)
                }
                if (matchingVoices.isNotEmpty()) {
                    // The first matching voice that works offline and is not flagged notInstalled
                    // is chosen, in the engine's enumeration order.
                    val installedVoice = matchingVoices.find { !it.isNetworkConnectionRequired && !it.features.contains("notInstalled") }
                    if (installedVoice != null) {
                        engine.voice = installedVoice
                    } else if (matchingVoices.all { it.features.contains("notInstalled") }) {
                        _state.value = TextToSpeechState.VoiceDataMissing(
                            languageName = language.name,
                            message = "Voice data for ${language.name} is not installed on this device. Install voice data to enable playback."
                        )
                        return
                    }
                }
            }
        } catch (e: Exception) {
            // Voice enumeration failures fall through to setLanguage
        }

        // Set language
        val result = engine.setLanguage(targetLocale)
        // setLanguage is checked again because it reports its own result even after the
        // availability query passed.
        if (result == TextToSpeech.LANG_MISSING_DATA) {
            _state.value = TextToSpeechState.VoiceDataMissing(
                languageName = language.name,
                message = "Voice data for ${language.name} is not installed on this device. Install voice data to enable playback."
            )
            return
        }
        if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
            _state.value = TextToSpeechState.Error(
                message = "${language.name} voice playback is not supported by your device's speech engine."
            )
            return
        }

        // Speak
        val utteranceId = "vaani_tts_${System.currentTimeMillis()}"
        // The id and language are recorded before engine.speak so that callbacks for this
        // utterance match when they arrive.
        currentUtteranceId = utteranceId
        currentSpeakingLanguage = language.name
        currentTargetLocale = targetLocale

        // QUEUE_FLUSH drops anything playing or queued. The dropped utterance's callbacks no
        // longer match currentUtteranceId.
        val speakStatus = engine.speak(
            cleanText,
            TextToSpeech.QUEUE_FLUSH,
            Bundle(),
            utteranceId
        )

        // When the engine refuses the request, no callback will come for it, so the recorded
        // fields are undone here.
        if (speakStatus != TextToSpeech.SUCCESS) {
            currentUtteranceId = null
            currentSpeakingLanguage = null
            currentTargetLocale = null
            _state.value = TextToSpeechState.Error(
                message = "Failed to start voice playback."
            )
        }
    }

    /**
     * Clearing the fields first makes any late callback for the stopped utterance a no-op.
     */
    override fun stop() {
        currentUtteranceId = null
        currentSpeakingLanguage = null
        currentTargetLocale = null
        // Dropping the pending request keeps queued text from playing once init finishes.
        pendingSpeakRequest = null
        // engine.stop is called only after a successful init. Either way the state becomes Idle.
        if (isInitialized) {
            tts?.stop()
        }
        _state.value = TextToSpeechState.Idle
    }

    /**
     * Opens the device's system TTS settings or data installation screen.
     */
    override fun openVoiceDataInstall() {
        // Three screens are tried in order: voice data install, TTS settings, then general
        // settings. Each is attempted only when the one before it throws.
        try {
            val intent = Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            appContext.startActivity(intent)
        } catch (e: Exception) {
            // Fallback to the TTS settings screen
            try {
                // This is a settings action string passed as text, not a constant.
                val settingsIntent = Intent("com.android.settings.TTS_SETTINGS").apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                appContext.startActivity(settingsIntent)
            } catch (e2: Exception) {
                // Last fallback: general system settings
                try {
                    val generalSettings = Intent(Settings.ACTION_SETTINGS).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    appContext.startActivity(generalSettings)
                } catch (e3: Exception) {
                    // Ignore; cannot start intent
                }
            }
        }
    }

    /**
     * The engine is created only in init, so after shutdown this instance stays unusable and later
     * speak calls are only queued, or after a failed init report that failure.
     */
    override fun shutdown() {
        currentUtteranceId = null
        currentSpeakingLanguage = null
        currentTargetLocale = null
        pendingSpeakRequest = null
        // The engine is shut down whether or not init succeeded, so its service binding is released.
        try {
            if (isInitialized) tts?.stop()
            // shutdown is called even when init failed, so the engine's service binding is
            // released.
            tts?.shutdown()
        } catch (e: Exception) {
            // safe cleanup
        }
        // Nulling tts makes the init callback's null check drop any late status.
        tts = null
        isInitialized = false
        // Shutdown publishes Idle, not Error.
        _state.value = TextToSpeechState.Idle
    }

    /**
     * PendingSpeak holds text that has already been trimmed, so the replay goes through the same
     * checks as a direct speak.
     */
    private data class PendingSpeak(val text: String, val language: AppLanguage)

    companion object {
        /**
         * Maps the app's supported languages to a suitable Locale for TTS playback and language support checks.
         */
        fun resolveLocale(language: AppLanguage): Locale {
            // language.locale is read as a BCP 47 language tag.
            return Locale.forLanguageTag(language.locale)
        }
    }
}
