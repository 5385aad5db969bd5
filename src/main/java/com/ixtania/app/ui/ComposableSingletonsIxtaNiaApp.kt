/*
 * Holds fixed composable lambdas that supply small pieces of UI content, such as button labels,
 * icons and info panels, for slots elsewhere in the app. Each value is built once when the object
 * loads and is then reused, so callers pass the same lambda instance on every recomposition. No
 * value reads or writes shared state, so the lambdas can be used in any order. The last value
 * renders the whole app.
 */
@file:Suppress("GrazieInspection", "SpellCheckingInspection")

package com.ixtania.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixtania.app.ui.theme.AmberInk
import com.ixtania.app.ui.theme.ErrorRed
import com.ixtania.app.ui.theme.Ink
import com.ixtania.app.ui.theme.MutedInk
import com.ixtania.app.ui.theme.TealDark

/**
 * Every member is a val holding a lambda, so none of these lambdas takes parameters from its
 * caller; all text, colours and sizes are fixed here.
 */
internal object ComposableSingletonsIxtaNiaApp {
    /**
     * The RowScope receiver means this lambda can only be invoked inside a row-scoped content
     * slot, such as the content of a Material3 button.
     */
    val closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Close", color = MutedInk)
    }
    val profileIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // The single description covers profile, settings and about, so a screen reader
            // announces every destination this one icon leads to.
            Icon(imageVector = Icons.Filled.Person, contentDescription = "Profile, settings and about", tint = MutedInk, modifier = Modifier.size(22.dp))
        }
    }
    val swapLanguagesIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.SwapHoriz, contentDescription = "Swap source and target languages", tint = TealDark, modifier = Modifier.size(22.dp))
    }
    /**
     * The padding is on the Text itself, so this label brings its own spacing to whatever slot
     * holds it.
     */
    val clearSessionLabel: @Composable () -> Unit = {
        Text(text = "Clear Current Session", color = AmberInk, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp))
    }
    /**
     * Rows are spaced 8dp apart, twice the 4dp used in the engine panel below.
     */
    val versionInfoContent: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each row passes a label string first and then a value string.
            VersionInfoRow("Application", "IxtaNia")
            VersionInfoRow("Version", "0.1.0")
            VersionInfoRow("Milestone", "Milestone 3 (On-Device Translation)")
            VersionInfoRow("Translation Engine", "Google ML Kit (On-Device)")
            VersionInfoRow("Target SDK", "API 36 (Android 15+)")
            VersionInfoRow("Min SDK", "API 26 (Android 8.0)")
            VersionInfoRow("Toolchain", "AGP 8.13.2 \u00b7 Kotlin 2.3.21")
        }
    }
    val translationEngineInfo: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text = "On-Device ML Kit Translation", color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(text = "Google ML Kit (100% On-Device)", color = TealDark, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            // A 15sp line height over 11sp text keeps the lines of this wrapped sentence from
            // crowding each other.
            Text(text = "Models run locally on device CPU/NPU with zero paid cloud APIs.", color = MutedInk, fontSize = 11.sp, lineHeight = 15.sp)
        }
    }
    val retryTranslationLabel: @Composable () -> Unit = {
        Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description because the text beside it already says what the
            // control does, so a screen reader announces it only once.
            Icon(imageVector = Icons.Filled.Refresh, contentDescription = null, tint = ErrorRed, modifier = Modifier.size(14.dp))
            Text(text = "Retry translation", color = ErrorRed, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
    /**
     * IxtaNiaApp is called with no arguments, so this only compiles while that function can be
     * called with defaults.
     */
    val appPreview: @Composable () -> Unit = {
        IxtaNiaApp()
    }
}
