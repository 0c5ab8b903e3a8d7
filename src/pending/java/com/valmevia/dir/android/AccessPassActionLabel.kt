/*
 * Row content showing one text label for an access pass's action.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class AccessPassActionLabel(
    private val pass: AccessPass,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Only Parking passes get the first text; all other kinds get the second.
        Text(
            if (pass.kind == AccessPassKind.Parking) "Odpri vstop / začni parkiranje" else
                "Dovoli vstop",
        )
    }
}
