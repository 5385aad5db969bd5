/*
 * Holds the fixed set of interface languages and one sample sentence for each. Each AppLanguage
 * pairs a short code with a locale tag and a display name, region and flag. The short code is the
 * key into sampleSentenceByCode, and all seven codes in supportedLanguages have an entry there.
 */
package com.ixtania.app.model

/**
 * Represents a language option in the IxtaNia interface.
 * Includes ISO code, locale for Android SpeechRecognizer, and regional flag/label.
 */
data class AppLanguage(
    val name: String,
    val region: String,
    val code: String,
    val locale: String,
    val flag: String
)

/**
 * List order is the order callers get when they iterate. Each locale value is a BCP 47 tag of the
 * form that AndroidSpeechRecognizerGateway passes as EXTRA_LANGUAGE.
 */
val supportedLanguages = listOf(
    AppLanguage("English", "United States", "EN", "en-US", "🇺🇸"),
    AppLanguage("Hindi", "India", "HI", "hi-IN", "🇮🇳"),
    AppLanguage("Bengali", "India", "BN", "bn-IN", "🇮🇳"),
    AppLanguage("Spanish", "Spain", "ES", "es-ES", "🇪🇸"),
    AppLanguage("French", "France", "FR", "fr-FR", "🇫🇷"),
    AppLanguage("Japanese", "Japan", "JA", "ja-JP", "🇯🇵"),
    AppLanguage("Arabic", "Arabic", "AR", "ar-SA", "🇸🇦")
)

/**
 * Keys match AppLanguage.code exactly, so a lookup with any other string, such as "en" in
 * lowercase, returns null from get.
 */
val sampleSentenceByCode = mapOf(
    "EN" to "Hey, could you tell me where the nearest train station is?",
    "HI" to "नमस्ते, क्या आप मुझे बता सकते हैं कि निकटतम रेलवे स्टेशन कहाँ है?",
    "BN" to "হ্যালো, আপনি কি আমাকে বলতে পারবেন নিকটতম রেলওয়ে স্টেশন কোথায়?",
    "ES" to "Hola, ¿podrías decirme dónde está la estación de tren más cercana?",
    "FR" to "Bonjour, pourriez-vous me dire où se trouve la gare la plus proche ?",
    "JA" to "すみません、一番近い駅がどこか教えていただけますか？",
    "AR" to "مرحبًا، هل يمكنك إخباري أين أقرب محطة قطار؟"
)
