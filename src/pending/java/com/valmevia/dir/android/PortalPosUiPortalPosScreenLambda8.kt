/*
 * Renders a button's content slot as a fixed display label for the next order status.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import kotlin.Function3
import kotlin.Unit

internal class PortalPosUiPortalPosScreenLambda8(private val next: String) : Function3<RowScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        TextButton: RowScope,
        it: Composer,
        slotScopeIndex: Int,
    ) {
        // A key outside the three mapped statuses looks up null, so the button shows empty text.
        Text(mapOf("preparing" to "V pripravi", "ready" to "Pripravljeno", "served" to "Postre\u017eeno")[next].orEmpty())
    }
}
