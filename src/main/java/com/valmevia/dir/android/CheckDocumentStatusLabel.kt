/*
 * Renders one Text, "Preveri dejansko stanje dokumenta" (check the document's actual status), as
 * RowScope content.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CheckDocumentStatusLabel: @Composable RowScope.() -> Unit = {
        Text("Preveri dejansko stanje dokumenta")
}
