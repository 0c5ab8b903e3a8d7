/*
 * Hosts the Compose app and passes each incoming intent URI to the view model for handling.
 */
package com.valmevia.dir.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    private var incomingUri by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Held as Compose state so that a change restarts the keyed effect below.
        incomingUri = intent?.dataString
        enableEdgeToEdge()
        setContent {
            val viewModel = viewModel<DirViewModel>()
            // Runs again only when the URI text changes, so the same URI delivered twice does not
            // trigger it.
            LaunchedEffect(incomingUri) { viewModel.handleIncomingUri(this@MainActivity) }
            DIRTheme { DIRApp(viewModel) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that the view model, which is handed this activity, sees
        // the newest one.
        setIntent(intent)
        incomingUri = intent.dataString
    }
}
