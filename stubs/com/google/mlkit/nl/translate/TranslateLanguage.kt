// Stand-in for ML Kit Translate (com.google.mlkit:translate), which no registry here serves:
// only the members the app calls. See README.
package com.google.mlkit.nl.translate

object TranslateLanguage {
    const val ARABIC = "ar"
    const val BENGALI = "bn"
    const val ENGLISH = "en"
    const val FRENCH = "fr"
    const val HINDI = "hi"
    const val JAPANESE = "ja"
    const val SPANISH = "es"

    private val all = setOf(ARABIC, BENGALI, ENGLISH, FRENCH, HINDI, JAPANESE, SPANISH)

    /** The tag when it names a language this stand-in knows, else null. */
    @JvmStatic
    fun fromLanguageTag(tag: String): String? = tag.lowercase().takeIf { it in all }
}
