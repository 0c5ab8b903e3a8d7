/*
 * Renders one Text, "Zapri predogled" (close the preview), as RowScope content.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ClosePreviewLabel: @Composable RowScope.() -> Unit = {
        Text("Zapri predogled")
}
