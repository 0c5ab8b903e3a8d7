/*
 * Lists issued invoices as full-width outlined buttons, or shows a hint when there are none; each
 * button's click handler is built by invoiceClick from its invoice and the two shared states.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class IssuedInvoicesContent(
    private val issued: List<Invoice>,
    private val choosingInvoice: MutableState<Boolean>,
    private val passInvoice: MutableState<Invoice?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (issued.isEmpty()) {
            Text("Najprej izdajte račun. Vstopnica in parkirni QR sta vezana na izdani dokument.")
        } else {
            // Height is capped at 420 dp, so a long list scrolls instead of growing; rows sit 6 dp
            // apart.
            LazyColumn(
                Modifier.heightIn(max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Invoice ids serve as keys, so they must be unique within issued; Compose rejects
                // duplicate keys.
                items(
                    items = issued,
                    key = { it.id },
                ) { invoice ->
                    OutlinedButton(
                        onClick = invoiceClick(
                            invoice,
                            choosingInvoice,
                            passInvoice,
                        ),
                        Modifier.fillMaxWidth(),
                    ) {
                        // The label is drawn by invoiceLabel inside the button's row.
                        invoiceLabel(invoice)
                    }
                }
            }
        }
    }
}
