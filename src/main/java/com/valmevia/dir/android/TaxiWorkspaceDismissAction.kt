/*
 * Provides the back button of the cancel confirmation, which only clears the shared flag and
 * leaves the trip and service untouched.
 */
package com.valmevia.dir.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TaxiWorkspaceDismissAction(
    private val showCancelConfirmation: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { showCancelConfirmation.value = false },
            content = {
                Text("Nazaj")
            },
        )
    }
}
