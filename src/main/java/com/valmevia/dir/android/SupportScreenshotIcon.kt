/*
 * Draws the filled AddAPhoto Material icon with a Slovenian content description for screen
 * readers; no modifier or tint is passed, so Icon defaults apply.
 */
package com.valmevia.dir.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object SupportScreenshotIcon {
    @Composable operator fun invoke() {
        Icon(
            imageVector = Icons.Default.AddAPhoto,
            contentDescription = "Pošlji posnetek zaslona podpori",
        )
    }
}
