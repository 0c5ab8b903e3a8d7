/*
 * Renders one Text, "Natisni / Shrani PDF" (print or save PDF), as RowScope content.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val PrintOrSavePdfLabel: @Composable RowScope.() -> Unit = {
        Text("Natisni / Shrani PDF")
}
