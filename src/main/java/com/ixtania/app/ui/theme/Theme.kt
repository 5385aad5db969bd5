/*
 * Wraps Compose content in Material 3 with a fixed light color scheme built from the palette
 * colors, keeping the ambient typography.
 */
package com.ixtania.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed here, such as error and tertiary, keep the Material light defaults.
 */
private val IxtaNiaColorScheme = lightColorScheme(
    primary         = TealDark,
    onPrimary       = Color.White,
    secondary       = Violet,
    onSecondary     = Color.White,
    background      = Canvas,
    onBackground    = Ink,
    surface         = SurfaceWhite,
    onSurface       = Ink,
    surfaceVariant  = TealPale,
    onSurfaceVariant = MutedInk,
    outline         = Border
)

@Composable
fun IxtaNiaTheme(content: @Composable () -> Unit) {
    // Typography is read from the enclosing MaterialTheme, so any outer type styles carry through
    // unchanged.
    MaterialTheme(
        colorScheme = IxtaNiaColorScheme,
        typography  = MaterialTheme.typography,
        content     = content
    )
}
