/*
 * Renders one Text, "Nazaj v urejanje" (back to editing), as RowScope content.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val BackToEditingLabel: @Composable RowScope.() -> Unit = {
        Text("Nazaj v urejanje")
}
