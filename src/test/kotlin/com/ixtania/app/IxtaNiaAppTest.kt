/*
 * Exercises the whole screen through MainActivity under Robolectric. The Android speech recognizer
 * and text-to-speech are Robolectric shadows that the tests drive by hand. A recognition service
 * is registered before each test so the recognizer can start; recognized text is then fed in
 * through the latest shadow recognizer, and results are awaited by polling the semantics tree for
 * up to five seconds. In this test run, translated text comes back as the bracketed target code
 * followed by the source, such as "[es] Hello", which is what the assertions look for.
 */
package com.ixtania.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** One test a job, driven through MainActivity as the app joins its parts. */
@RunWith(RobolectricTestRunner::class)
class IxtaNiaAppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Runs before every test. Without a service that resolves the recognition interface, the
     * gateway reports an error that cannot be retried, as the gateway's own test shows.
     */
    @Before
    fun registerRecognitionService() {
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "Recognizer" } }
        )
    }

    /**
     * Polls instead of asserting at once because translations and snackbars arrive asynchronously.
     * It fails after 5,000 ms.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(description: String) = rule.onNodeWithContentDescription(description).performClick()

    private fun pick(picker: String, item: String) {
        click(picker)
        rule.onNodeWithText(item).performClick()
    }

    private fun results(text: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    private fun hear(text: String) =
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results(text))

    /**
     * Grants the mic first so the Speak click listens at once instead of asking for permission. It
     * then waits for the Spanish translation, Spanish being the default target.
     */
    private fun say(text: String) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("Speak")
        hear(text)
        waitForText("[es] $text")
    }

    /**
     * Delivers a result for the activity's last permission request directly on the UI thread, in
     * place of the system permission dialog.
     */
    private fun answerPermission(result: Int) {
        val request = shadowOf(rule.activity).lastRequestedPermission
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        }
    }

    /**
     * Marks es-ES as available and completes the engine's initialization with SUCCESS, so Spanish
     * playback can proceed.
     */
    private fun voiceEngineReady() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("es-ES"))
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        rule.waitForIdle()
    }

    @Test
    fun startShowsTheSampleSentenceOfThePickedSourceLanguage() {
        rule.onNodeWithText("IxtaNia").assertExists()
        waitForText("Try saying: Hey, could you tell me where the nearest train station is?")
        pick("Source language", "🇫🇷 French · France")
        waitForText("Try saying: Bonjour, pourriez-vous me dire où se trouve la gare la plus proche ?")
    }

    @Test
    fun spokenWordsAreTranslatedAndANewTargetTranslatesThemAgain() {
        // After the first translation, picking Japanese translates the same transcript again
        // without anything new being spoken.
        say("Where is the station")
        rule.onNodeWithText("Where is the station").assertExists()
        pick("Target language", "🇯🇵 Japanese · Japan")
        waitForText("[ja] Where is the station")
    }

    @Test
    fun refusedMicPermissionShowsSnackbar() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        click("Speak")
        answerPermission(PackageManager.PERMISSION_DENIED)
        waitForText("Microphone permission is required to listen to speech in English.")
    }

    @Test
    fun grantedMicPermissionListensAndTranslates() {
        // Permission is still denied at the click, so the screen asks for it. Granting it starts
        // listening from the permission callback, shown by the partial "Good" appearing before the
        // final result is translated.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        click("Speak")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        answerPermission(PackageManager.PERMISSION_GRANTED)
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(results("Good"))
        waitForText("Good")
        hear("Good morning")
        waitForText("[es] Good morning")
    }

    @Test
    fun swapTranslatesTheShownTranslationBack() {
        // The shown "[es] Thank you" becomes the transcript and is translated into English, and
        // the source picker now shows Spanish.
        say("Thank you")
        click("Swap source and target languages")
        waitForText("[en] [es] Thank you")
        rule.onNodeWithText("[es] Thank you").assertExists()
        rule.onNodeWithText("🇪🇸 Spanish").assertExists()
    }

    @Test
    fun playSpeaksTheTranslationOnlyOnceThereIsOne() {
        // With no translation yet, Play only shows the snackbar. Once a translation exists, Play
        // hands "[es] Hello" to the engine.
        click("Play translation")
        waitForText("Speak first to translate and hear playback.")
        voiceEngineReady()
        say("Hello")
        click("Play translation")
        assertEquals("[es] Hello", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun missingVoiceDataOffersTheInstall() {
        // A Spanish voice flagged as not installed makes Play report missing voice data. The
        // offered button then starts the platform's TTS data install.
        ShadowTextToSpeech.addVoice(Voice("es", Locale.forLanguageTag("es-ES"), 400, 200, false, setOf("notInstalled")))
        voiceEngineReady()
        say("Hello")
        click("Play translation")
        rule.onNodeWithText("Install voice data").performClick()
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun clearEmptiesTheSession() {
        say("Hello")
        rule.onNodeWithText("Clear Current Session").performClick()
        waitForText("Spoken words & translation cleared")
        rule.onNodeWithText("The translation appears here.").assertExists()
        waitForText("Try saying: Hey, could you tell me where the nearest train station is?")
    }

    @Test
    fun profileDialogOpensSettingsAboutAndVersion() {
        // Each profile view is opened from the menu and checked, and its content must be gone once
        // the dialog is closed.
        for ((view, shown) in listOf(
            "Settings" to "On-Device ML Kit Translation",
            "About" to "IxtaNia listens to what you say, translates it on the device and speaks the translation aloud.",
            "Version" to "Milestone 3 (On-Device Translation)"
        )) {
            click("Profile, settings and about")
            rule.onNodeWithText(view).performClick()
            rule.onNodeWithText(shown).assertExists()
            rule.onNodeWithText("Close").performClick()
            rule.onNodeWithText(shown).assertDoesNotExist()
        }
    }
}
