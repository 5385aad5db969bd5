// Stand-in for ML Kit Translate's client (see TranslateLanguage.kt and README). It holds no model,
// so it can't translate: a result is the input marked with the target language's tag.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import java.io.Closeable

interface Translator : Closeable {
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void>
    fun translate(input: String): Task<String>
}

object Translation {
    @JvmStatic
    fun getClient(options: TranslatorOptions): Translator = object : Translator {
        private var closed = false

        override fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> = Tasks.forResult(null)

        override fun translate(input: String): Task<String> =
            if (closed) Tasks.forException(IllegalStateException("Translator is closed"))
            else Tasks.forResult("[${options.targetLanguage}] $input")

        override fun close() {
            closed = true
        }
    }
}
