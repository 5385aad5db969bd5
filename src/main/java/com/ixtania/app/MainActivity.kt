/*
 * Hosts the app's Compose UI: it turns on edge-to-edge drawing before calling setContent, so the
 * IxtaNiaApp tree is laid out behind the system bars.
 */
package com.ixtania.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.ixtania.app.ui.IxtaNiaApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enable edge-to-edge layout
        enableEdgeToEdge()
        setContent {
            IxtaNiaApp()
        }
    }
}
