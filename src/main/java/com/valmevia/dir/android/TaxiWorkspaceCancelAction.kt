/*
 * Provides the confirmation button that clears the shared cancel-confirmation flag and sends
 * TaxiTrackingService an intent carrying a cancel action string.
 */
package com.valmevia.dir.android

import android.content.Context
import android.content.Intent
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TaxiWorkspaceCancelAction(
    private val context: Context,
    private val showCancelConfirmation: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The flag is cleared before startService, which starts the service if it is not running
        // and delivers the action to it.
        TextButton(
            onClick = {
                showCancelConfirmation.value = false
                context.startService(
                    Intent(
                        context,
                        TaxiTrackingService::class.java,
                    )
                        .setAction("com.valmevia.dir.android.taxi.CANCEL"),
                )
            },
            content = {
                Text("Prekliči vožnjo")
            },
        )
    }
}
