package com.ixtania.app.ui.theme

import androidx.compose.ui.graphics.Color

// Design system colors
val Ink        = Color(0xFF182230)   // primary text
val MutedInk   = Color(0xFF687385)   // secondary text
val Canvas     = Color(0xFFF5F7FB)   // app background
val SurfaceWhite = Color(0xFFFFFFFF) // cards
/**
 * Teal, LavenderPale, SoftAmber and AmberInk are not mapped into the Material scheme, so they are
 * referenced directly.
 */
val Teal       = Color(0xFF0EA5A4)
val TealDark   = Color(0xFF087F80)   // primary
val TealPale   = Color(0xFFE4F7F5)   // accent fill
val Violet     = Color(0xFF5B5FEF)   // secondary
val Border     = Color(0xFFE5EAF0)   // hairlines
val LavenderPale = Color(0xFFF0F0FF)
val SoftAmber  = Color(0xFFFFF5DE)
val AmberInk   = Color(0xFF91630B)
val ErrorRed   = Color(0xFFC62828)   // error messages
