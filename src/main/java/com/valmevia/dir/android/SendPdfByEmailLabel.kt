/*
 * Renders one Text, "Pošlji PDF po e-pošti" (send PDF by email), as RowScope content.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SendPdfByEmailLabel: @Composable RowScope.() -> Unit = {
        Text("Pošlji PDF po e-pošti")
}
