/*
 * Puts a fixed button label into the caller's row as a single Text.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ButtonLabelContent(
    private val buttonLabel: String,
) {
    @Composable
    fun RowScope.Content() {
        Text(buttonLabel)
    }
}
