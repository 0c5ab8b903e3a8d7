/*
 * Maps an order line's target status to the text shown on its button.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button label for moving an order line to the [next] status; unknown statuses show nothing.
internal class PortalPosStatusLabel(private val next: String) {
    @Composable
    fun RowScope.Label() {
        // The map is rebuilt on every recomposition, and keys must match exactly, so "Ready" finds
        // nothing.
        Text(mapOf("preparing" to "V pripravi", "ready" to "Pripravljeno", "served" to "Postreženo")[next].orEmpty())
    }
}
