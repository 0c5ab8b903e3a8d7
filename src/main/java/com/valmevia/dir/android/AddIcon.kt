/*
 * Draws the filled Add Material icon, labelled "Dodaj" for screen readers; with no modifier, size
 * and tint come from Icon defaults.
 */
package com.valmevia.dir.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object AddIcon {
    @Composable operator fun invoke() {
        Icon(imageVector = Icons.Default.Add, contentDescription = "Dodaj")
    }
}
