/*
 * Shows the taxi driver's end-of-trip buttons inside a padded column, choosing between
 * portal-payment actions and a private invoice from the meter state. Every button only calls the
 * lambda the caller passes in, and a New trip button is added in both cases.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.TaxiDriverActions(
    meter: TaxiMeterState,
    openPayment: () -> Unit,
    sharePayment: () -> Unit,
    invoice: () -> Unit,
    newTrip: () -> Unit
) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Trips linked to a portal job are paid through the portal link; others get an invoice
        if (meter.portalJobId > 0L) {
            // Both portal buttons stay disabled while portalPaymentUrl is blank, including
            // whitespace-only, even though the trip has a job id.
            Button(openPayment, modifier = Modifier.fillMaxWidth().height(52.dp), enabled = meter.portalPaymentUrl.isNotBlank()) { Text("Schedule passenger payment") }
            OutlinedButton(sharePayment, modifier = Modifier.fillMaxWidth(), enabled = meter.portalPaymentUrl.isNotBlank()) { Text("Share passenger payment link") }
        } else {
            // A total of 0 cents, or less, keeps invoicing disabled.
            Button(invoice, modifier = Modifier.fillMaxWidth().height(52.dp), enabled = meter.totalCents > 0) { Text("Create private invoice") }
        }
        // Outside both branches and never disabled, so a new trip can always be started.
        OutlinedButton(newTrip, modifier = Modifier.fillMaxWidth()) { Text("New trip") }
    }
}
