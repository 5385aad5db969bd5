/*
 * Closed set of the four views a profile dialog can show, so a when over it can be exhaustive.
 */
package com.ixtania.app.ui

sealed interface ProfileDialogView {
    data object Menu : ProfileDialogView
    data object Settings : ProfileDialogView
    data object About : ProfileDialogView
    data object Version : ProfileDialogView
}
