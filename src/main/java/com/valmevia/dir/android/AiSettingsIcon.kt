package com.valmevia.dir.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Settings icon for the AI options.
internal val AiSettingsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Settings, "Nastavitve AI")
}
