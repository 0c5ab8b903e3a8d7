/*
 * Renders the button that stops taxi tracking: one tap closes the stop confirmation, sends the
 * STOP action intent to TaxiTrackingService and bumps a shared revision counter.
 */
package com.valmevia.dir.android

import android.content.Context
import android.content.Intent
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun TaxiStopButton(
    context: Context,
    showStopConfirmation: MutableState<Boolean>,
    historyRevision: MutableIntState,
) {
    Button(
        onClick = {
            showStopConfirmation.value = false
            context.startService(Intent(context, TaxiTrackingService::class.java).setAction("com.valmevia.dir.android.taxi.STOP"))
            historyRevision.value++
        },
    ) {
        Text(
            text = taxiStopButtonLabel,
            fontWeight = FontWeight.Black,
        )
    }
}
