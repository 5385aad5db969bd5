/*
 * Translates text on the device with ML Kit and reports each stage through a StateFlow of
 * TranslationState values instead of return values. translate trims the input, records it for
 * retries, cancels the previous job and launches executeTranslation on the injected scope. On the
 * IO dispatcher, executeTranslation picks or builds a translator under a lock, downloads the model
 * if needed, translates, and turns failures into Error states. reset and close cancel the current
 * job. close also releases the cached translator under the same lock, and retryLastTranslation
 * replays the stored request through translate.
 */
package com.ixtania.app.translation

import android.util.Log
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import com.ixtania.app.model.AppLanguage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * On-device translation implementation wrapping Google ML Kit.
 * Reuses the active translator while the language pair stays the same.
 */
class MlKitTranslationGateway(
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) : TranslationGateway {

    /**
     * Written from both the IO worker and the caller's thread, and exposed to callers only as the
     * read-only state.
     */
    private val _state = MutableStateFlow<TranslationState>(TranslationState.Idle)
    override val state: StateFlow<TranslationState> = _state.asStateFlow()

    /**
     * Cached client and the ML Kit pair it was built for. Both are read and written only inside
     * synchronized(this), so they always change together.
     */
    private var activeTranslator: Translator? = null
    private var activeLanguagePair: Pair<String, String>? = null
    /**
     * Handle to the most recently launched translation, cancelled by translate, reset and close.
     */
    private var lastTranslateJob: Job? = null

    override suspend fun translate(text: String, sourceLanguage: AppLanguage, targetLanguage: AppLanguage) {
        val validText = text.trim()
        // Blank or whitespace-only input publishes Idle without touching lastTranslateJob or
        // lastRequest.
        if (validText.isEmpty()) {
            _state.value = TranslationState.Idle
            return
        }

        // Stored before launching so retryLastTranslation can replay this request even if its job
        // is later cancelled or fails.
        lastRequest = TranslationRequest(validText, sourceLanguage, targetLanguage)
        
        // Cancel ongoing execution so only the latest request runs
        lastTranslateJob?.cancel()
        // translate returns as soon as the job is launched, and results arrive only through state.
        lastTranslateJob = scope.launch {
            executeTranslation(validText, sourceLanguage, targetLanguage)
        }
    }

    private suspend fun executeTranslation(text: String, sourceApp: AppLanguage, targetApp: AppLanguage) {
        withContext(Dispatchers.IO) {
            // Equal app codes, compared case-insensitively (for example "en" and "EN"), skip ML
            // Kit entirely and echo the input as the translation.
            if (sourceApp.code.equals(targetApp.code, ignoreCase = true)) {
                _state.value = TranslationState.Success(translatedText = text, source = text)
                return@withContext
            }

            val sourceMl = mapToMlKitLanguage(sourceApp)
            val targetMl = mapToMlKitLanguage(targetApp)

            // A language with no ML Kit mapping is a permanent failure, so this error is marked
            // not retryable.
            if (sourceMl == null || targetMl == null) {
                _state.value = TranslationState.Error(
                    message = "Translation between ${sourceApp.name} and ${targetApp.name} is not supported.",
                    retryable = false
                )
                return@withContext
            }

            val selectedPair = Pair(sourceMl, targetMl)
            try {
                // The client is reused only while the ML Kit pair is unchanged. Otherwise the old
                // one is closed before its replacement is stored, so at most one translator stays
                // open.
                // The lock is shared with close. A job that close has cancelled stores no client.
                val translatorClient = synchronized(this@MlKitTranslationGateway) {
                    // Throws CancellationException if this job was cancelled while waiting for the
                    // lock, and the catch below rethrows it.
                    ensureActive()
                    if (activeLanguagePair == selectedPair && activeTranslator != null) {
                        activeTranslator!!
                    } else {
                        activeTranslator?.close()
                        val options = TranslatorOptions.Builder()
                            .setSourceLanguage(sourceMl)
                            .setTargetLanguage(targetMl)
                            .build()
                        val client = Translation.getClient(options)
                        activeTranslator = client
                        activeLanguagePair = selectedPair
                        client
                    }
                }

                // Transition state to downloading/preparing model
                _state.value = TranslationState.DownloadingModel(
                    sourceLanguage = sourceApp.name,
                    targetLanguage = targetApp.name,
                    description = "Preparing on-device ${targetApp.name} model..."
                )

                // Ensure the model is downloaded before translating
                val conditions = DownloadConditions.Builder().build()
                // await suspends without blocking the IO thread and either resumes with the task's
                // result or throws its failure into the generic catch.
                translatorClient.downloadModelIfNeeded(conditions).await()

                // Transition to active translation
                _state.value = TranslationState.Translating(sourceText = text)
                val translationResult = translatorClient.translate(text).await()

                // Transition to success
                _state.value = TranslationState.Success(
                    translatedText = translationResult,
                    source = text
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer request, reset or close ends the
                // coroutine quietly instead of publishing an Error state.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Translation error for $sourceMl -> $targetMl", e)
                
                val rawMessage = e.message.orEmpty().lowercase()
                // Classification is a substring match on the lowercased message. For example,
                // "Failed to download model" contains "download", so it gets the connect-and-retry
                // text.
                val isNetworkError = rawMessage.contains("network") || 
                                     rawMessage.contains("download") || 
                                     rawMessage.contains("connection") ||
                                     rawMessage.contains("failed to download")

                val friendlyMessage = if (isNetworkError) {
                    "Internet required to download the ${targetApp.name} translation model for the first time. Please connect and tap Retry."
                } else {
                    "Translation error: ${e.localizedMessage ?: "Unable to complete translation"}. Tap Retry."
                }

                _state.value = TranslationState.Error(
                    message = friendlyMessage,
                    retryable = true
                )
            }
        }
    }

    private var lastRequest: TranslationRequest? = null

    override fun retryLastTranslation() {
        val last = lastRequest ?: return
        // This coroutine only calls translate, which cancels the previous job and launches its
        // own, so the real work still runs under lastTranslateJob.
        scope.launch {
            translate(last.text, last.source, last.target)
        }
    }

    override fun reset() {
        // Cancelling leaves the cached translator open, so a later request for the same pair
        // reuses it.
        lastTranslateJob?.cancel()
        _state.value = TranslationState.Idle
    }

    override fun close() {
        lastTranslateJob?.cancel()
        // Uses the same lock as the client selection in executeTranslation, so the translator
        // cannot be swapped while it is being closed here.
        synchronized(this) {
            activeTranslator?.close()
            activeTranslator = null
            activeLanguagePair = null
        }
        _state.value = TranslationState.Idle
    }

    private data class TranslationRequest(
        val text: String,
        val source: AppLanguage,
        val target: AppLanguage
    )

    companion object {
        private const val TAG = "IxtaNiaTranslate"

        /**
         * Maps app-defined language codes to Google ML Kit TranslateLanguage tags,
         * falling back to the base tag of the language's locale.
         */
        fun mapToMlKitLanguage(language: AppLanguage): String? {
            // The listed codes map directly, and any other code falls back to the locale. For
            // example, locale "de-DE" gives base "de", and fromLanguageTag returns its ML Kit tag,
            // or null when the language is unsupported.
            return when (language.code.uppercase()) {
                "EN" -> TranslateLanguage.ENGLISH
                "HI" -> TranslateLanguage.HINDI
                "ES" -> TranslateLanguage.SPANISH
                "FR" -> TranslateLanguage.FRENCH
                "AR" -> TranslateLanguage.ARABIC
                "BN" -> TranslateLanguage.BENGALI
                "JA" -> TranslateLanguage.JAPANESE
                else -> {
                    val baseTag = language.locale.split("-").firstOrNull()
                    TranslateLanguage.fromLanguageTag(baseTag ?: "")
                }
            }
        }
    }
}
