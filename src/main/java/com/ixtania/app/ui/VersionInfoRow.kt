package com.ixtania.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ixtania.app.ui.theme.Ink
import com.ixtania.app.ui.theme.MutedInk

/**
 * One line of the Version view: the label on the left, its value on the right.
 */
@Composable
fun VersionInfoRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(text = label, color = MutedInk, fontSize = 11.sp)
        Text(text = value, color = Ink, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}
