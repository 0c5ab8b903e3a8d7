/*
 * Picks the confirm text for a pass dialog: parking passes get the open-entry and start-parking
 * wording, and every other kind gets plain allow-entry wording.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AccessPassActionDialogLabel(
    private val pass: AccessPass
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = when {
                pass.kind == AccessPassKind.Parking -> {
                    "Odpri vstop / začni parkiranje"
                }

                else -> {
                    "Dovoli vstop"
                }
            }
        )
    }
}
