/*
 * Builds the single Compose screen that chains speech recognition, translation and text-to-speech.
 * A recognized phrase becomes the transcript and is handed to the translation gateway, and the
 * Success text of that gateway is what the play button speaks. The three gateways report through
 * StateFlows that are collected into Compose state, so the cards and buttons pick their branches
 * from the latest speech, translation and voice state. The chosen languages and the transcript
 * live in MutableState holders that the callbacks read when they run, not when they are created.
 * Mic access is checked before listening starts, and a refusal only shows a snackbar.
 */
package com.ixtania.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ixtania.app.model.AppLanguage
import com.ixtania.app.model.sampleSentenceByCode
import com.ixtania.app.model.supportedLanguages
import com.ixtania.app.speech.AndroidSpeechRecognizerGateway
import com.ixtania.app.speech.SpeechRecognizerGateway
import com.ixtania.app.speech.SpeechState
import com.ixtania.app.translation.MlKitTranslationGateway
import com.ixtania.app.translation.TranslationGateway
import com.ixtania.app.translation.TranslationState
import com.ixtania.app.tts.AndroidTextToSpeechGateway
import com.ixtania.app.tts.TextToSpeechGateway
import com.ixtania.app.tts.TextToSpeechState
import com.ixtania.app.ui.theme.ErrorRed
import com.ixtania.app.ui.theme.IxtaNiaTheme
import com.ixtania.app.ui.theme.MutedInk
import com.ixtania.app.ui.theme.TealDark
import kotlinx.coroutines.launch

/**
 * The app's only screen. It creates the three gateways once (inert ones in a preview), joins them,
 * and releases them through GatewayDisposable when it leaves composition.
 */
@Composable
fun IxtaNiaApp() {
    val context = LocalContext.current
    val preview = LocalInspectionMode.current
    // remember has no keys here, so each gateway is built once when this screen enters composition
    // and kept across recompositions; a later change of context or preview flag does not rebuild
    // it.
    val speech: SpeechRecognizerGateway = remember {
        if (preview) PreviewSpeechRecognizerGateway() else AndroidSpeechRecognizerGateway(context)
    }
    val translation: TranslationGateway = remember {
        if (preview) PreviewTranslationGateway() else MlKitTranslationGateway()
    }
    val tts: TextToSpeechGateway = remember {
        if (preview) PreviewTextToSpeechGateway() else AndroidTextToSpeechGateway(context)
    }
    // collectAsState turns each gateway's StateFlow into Compose state, so every emission
    // recomposes whatever reads it, including the card branches and button icons below.
    val speechState by speech.state.collectAsState()
    val translationState by translation.state.collectAsState()
    val ttsState by tts.state.collectAsState()

    // Indexes 0 and 3 give the starting pair, which the tests expect to be English to Spanish.
    // These are kept as MutableState holders rather than delegated values so the holders
    // themselves, not snapshots of their values, can be handed to the translate helpers.
    val sourceLanguage = remember { mutableStateOf(supportedLanguages[0]) }
    val targetLanguage = remember { mutableStateOf(supportedLanguages[3]) }
    val sourceTranscript = remember { mutableStateOf("") }
    // null means no dialog; any other value picks the view that the single AlertDialog shows.
    var dialogView by remember { mutableStateOf<ProfileDialogView?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: if it changes, the old effect is disposed and a new observer
    // is attached to the new owner. The value returned from the block is the disposal step Compose
    // runs when the effect leaves composition, and it is given the observer and all three
    // gateways.
    DisposableEffect(lifecycleOwner) {
        // Leaving the screen ends listening and playback; the gateways stay for the return.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                speech.cancelListening()
                tts.stop()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        GatewayDisposable(lifecycleOwner, observer, speech, translation, tts)
    }

    // Runs only when the RECORD_AUDIO request finishes. A refusal shows a snackbar and does
    // nothing more. A grant starts listening at once in the current source language, so the user
    // does not have to press the mic again. Its result callback stores the text as the transcript
    // and launches a translation.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            scope.launch { showMicPermissionSnackbar(snackbarHostState, sourceLanguage) }
        } else {
            speech.startListening(sourceLanguage.value.locale, sourceLanguage.value.name) { text ->
                sourceTranscript.value = text
                scope.launch { translateOnPermissionResult(translation, text, sourceLanguage, targetLanguage) }
            }
        }
    }
    // One button with three outcomes. While Listening, it stops the recognizer. Without
    // RECORD_AUDIO, it asks for the permission, and listening then starts from the permission
    // callback above. Otherwise it listens at once. Each recognized phrase replaces the transcript
    // rather than being appended to it.
    val onMic = {
        if (speechState is SpeechState.Listening) {
            speech.stopListening()
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            speech.startListening(sourceLanguage.value.locale, sourceLanguage.value.name) { text ->
                sourceTranscript.value = text
                scope.launch { translateRecognizedText(translation, text, sourceLanguage, targetLanguage) }
            }
        }
    }
    // This is non-null only while the translation state is Success. As soon as a new request moves
    // the state on, play and swap no longer see the old translation.
    val shownTranslation = (translationState as? TranslationState.Success)?.translatedText
    // The order of checks matters. A running voice is stopped first, so the stop button works at
    // any time. The busy check comes before the null check because shownTranslation is also null
    // during DownloadingModel or Translating, and the user would otherwise be told to speak first.
    val onPlay = {
        when {
            ttsState is TextToSpeechState.Speaking -> tts.stop()
            translationState is TranslationState.DownloadingModel || translationState is TranslationState.Translating ->
                scope.launch { showTranslationBusySnackbar(snackbarHostState) }
            shownTranslation == null -> scope.launch { showSpeakFirstSnackbar(snackbarHostState) }
            else -> tts.speak(shownTranslation, targetLanguage.value)
        }
    }

    IxtaNiaTheme {
        // The Scaffold's inner padding is applied outside the scroll and the 16 dp page margin
        // inside it, so the margin scrolls with the content.
        Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("IxtaNia", color = TealDark, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f))
                    IconButton(onClick = { dialogView = ProfileDialogView.Menu }) {
                        ComposableSingletonsIxtaNiaApp.profileIcon()
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LanguagePicker("Source language", sourceLanguage.value, Modifier.weight(1f)) {
                        sourceLanguage.value = it
                    }
                    // Swap reads shownTranslation before it changes the languages. When a
                    // translation is shown, it becomes the new transcript and is translated back
                    // in the swapped direction; with none, only the pickers change. Example from
                    // the tests: after English "Thank you" gave "[es] Thank you", swapping makes
                    // Spanish the source and yields "[en] [es] Thank you".
                    IconButton(onClick = {
                        val previousTranslation = shownTranslation
                        val oldSource = sourceLanguage.value
                        sourceLanguage.value = targetLanguage.value
                        targetLanguage.value = oldSource
                        if (previousTranslation != null) {
                            sourceTranscript.value = previousTranslation
                            scope.launch {
                                translatePreviousTranslation(translation, previousTranslation, sourceLanguage, targetLanguage)
                            }
                        }
                    }) { ComposableSingletonsIxtaNiaApp.swapLanguagesIcon() }
                    // A new target re-translates the current transcript only when the transcript
                    // has non-blank text. picked is passed in directly because targetLanguage
                    // still holds the old choice when the launch is made.
                    LanguagePicker("Target language", targetLanguage.value, Modifier.weight(1f)) { picked ->
                        if (sourceTranscript.value.isNotBlank()) {
                            scope.launch { translateSourceTranscript(translation, picked, sourceTranscript, sourceLanguage) }
                        }
                        targetLanguage.value = picked
                    }
                }

                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("You said (${sourceLanguage.value.name})", color = MutedInk, fontSize = 11.sp)
                        // During Listening and Processing the live partial text is shown. In any
                        // other state the card shows the last final transcript, or the source
                        // language's sample sentence when there is none. toInt truncates the level
                        // toward zero, so -2.7 dB shows as -2. A speech error message is added
                        // below whichever branch ran.
                        when (val s = speechState) {
                            is SpeechState.Listening ->
                                HeardSoFar("Listening… level ${s.rmsDb.toInt()} dB", s.partialText, speech.isOnDevice())
                            is SpeechState.Processing -> HeardSoFar("Processing…", s.partialText, speech.isOnDevice())
                            else -> if (sourceTranscript.value.isNotEmpty()) {
                                Text(sourceTranscript.value)
                            } else {
                                Text("Try saying: ${sampleSentenceByCode[sourceLanguage.value.code]}", color = MutedInk)
                            }
                        }
                        (speechState as? SpeechState.Error)?.let { Text(it.message, color = ErrorRed, fontSize = 12.sp) }
                    }
                }

                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Translation (${targetLanguage.value.name})", color = MutedInk, fontSize = 11.sp)
                        // The translation card mirrors the translation state. The retry button
                        // appears only for errors marked retryable, and it asks the gateway to
                        // retry its last request rather than sending the current transcript.
                        when (val t = translationState) {
                            TranslationState.Idle -> Text("The translation appears here.", color = MutedInk)
                            is TranslationState.DownloadingModel -> Text(t.description, color = TealDark)
                            is TranslationState.Translating -> Text("Translating…", color = TealDark)
                            is TranslationState.Success -> Text(t.translatedText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                            is TranslationState.Error -> {
                                Text(t.message, color = ErrorRed, fontSize = 12.sp)
                                if (t.retryable) {
                                    TextButton(onClick = { translation.retryLastTranslation() }) {
                                        ComposableSingletonsIxtaNiaApp.retryTranslationLabel()
                                    }
                                }
                            }
                        }
                        // Voice status sits under the translation. Idle adds nothing, and
                        // VoiceDataMissing also offers a button that opens the install for voice
                        // data.
                        when (val v = ttsState) {
                            TextToSpeechState.Idle -> Unit
                            TextToSpeechState.Initializing -> Text("Preparing voice…", color = MutedInk, fontSize = 11.sp)
                            is TextToSpeechState.Speaking -> Text("Speaking ${v.languageName}…", color = TealDark, fontSize = 11.sp)
                            is TextToSpeechState.Error -> Text(v.message, color = ErrorRed, fontSize = 11.sp)
                            is TextToSpeechState.VoiceDataMissing -> {
                                Text(v.message, color = ErrorRed, fontSize = 11.sp)
                                TextButton(onClick = { tts.openVoiceDataInstall() }) { Text("Install voice data") }
                            }
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val listening = speechState is SpeechState.Listening
                    // The mic stays enabled unless the speech state is an Error whose canRetry is
                    // false. When the state is not an Error, the safe cast gives null, and null !=
                    // false is true, so the button is enabled. An Error with canRetry true is
                    // enabled as well.
                    FilledIconButton(
                        onClick = onMic,
                        enabled = (speechState as? SpeechState.Error)?.canRetry != false
                    ) {
                        Icon(
                            if (listening) Icons.Filled.Stop else Icons.Filled.Mic,
                            contentDescription = if (listening) "Stop listening" else "Speak"
                        )
                    }
                    val speaking = ttsState is TextToSpeechState.Speaking
                    FilledIconButton(onClick = { onPlay() }) {
                        Icon(
                            if (speaking) Icons.Filled.Stop else Icons.AutoMirrored.Filled.VolumeUp,
                            contentDescription = if (speaking) "Stop playback" else "Play translation"
                        )
                    }
                }
                // Clear ends listening and playback, resets translation to Idle and empties the
                // transcript. Both cards then fall back to their placeholders: the sample sentence
                // and "The translation appears here."
                TextButton(
                    onClick = {
                        speech.cancelListening()
                        tts.stop()
                        translation.reset()
                        sourceTranscript.value = ""
                        scope.launch { showClearedSnackbar(snackbarHostState) }
                    },
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                ) { ComposableSingletonsIxtaNiaApp.clearSessionLabel() }
            }
        }

        // One AlertDialog serves every profile view. Picking a Menu entry replaces dialogView,
        // which recomposes the same dialog with a new title and text. Close or dismissal sets
        // dialogView back to null.
        dialogView?.let { view ->
            AlertDialog(
                onDismissRequest = { dialogView = null },
                confirmButton = {
                    TextButton(onClick = { dialogView = null }, content = ComposableSingletonsIxtaNiaApp.closeButtonLabel)
                },
                title = { Text(view.toString()) },
                text = {
                    when (view) {
                        ProfileDialogView.Menu -> Column {
                            listOf(ProfileDialogView.Settings, ProfileDialogView.About, ProfileDialogView.Version).forEach {
                                TextButton(onClick = { dialogView = it }) { Text(it.toString()) }
                            }
                        }
                        ProfileDialogView.Settings -> ComposableSingletonsIxtaNiaApp.translationEngineInfo()
                        ProfileDialogView.About -> Text(
                            "IxtaNia listens to what you say, translates it on the device and speaks the " +
                                "translation aloud."
                        )
                        ProfileDialogView.Version -> ComposableSingletonsIxtaNiaApp.versionInfoContent()
                    }
                }
            )
        }
    }
}

/**
 * A button that shows the chosen language (flag, name, region) and opens a menu of supportedLanguages.
 */
@Composable
private fun LanguagePicker(
    description: String,
    selected: AppLanguage,
    modifier: Modifier = Modifier,
    onPick: (AppLanguage) -> Unit
) {
    // expanded is local to each picker, so opening one menu leaves the other closed.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        // The content description lets the tests and accessibility services find each picker by
        // its role instead of by the language it currently shows.
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = description }
        ) {
            Column {
                Text("${selected.flag} ${selected.name}", fontWeight = FontWeight.SemiBold)
                Text(selected.region, color = MutedInk, fontSize = 10.sp)
            }
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Every supported language is listed, including the current choice and the one chosen
            // in the other picker. The menu closes before onPick runs.
            supportedLanguages.forEach { language ->
                DropdownMenuItem(
                    text = { Text("${language.flag} ${language.name} · ${language.region}") },
                    onClick = {
                        expanded = false
                        onPick(language)
                    }
                )
            }
        }
    }
}

/**
 * What the recognizer has heard so far, its status, and whether it runs on the device.
 */
@Composable
private fun HeardSoFar(status: String, partialText: String, onDevice: Boolean) {
    // Emits three Texts with no layout of its own, so they stack inside the caller's Column and
    // use its spacing.
    Text(status, color = TealDark)
    Text(partialText)
    Text(if (onDevice) "On-device recognition" else "System recognition", color = MutedInk, fontSize = 11.sp)
}

@Preview
@Composable
private fun IxtaNiaAppPreview() {
    ComposableSingletonsIxtaNiaApp.appPreview()
}
