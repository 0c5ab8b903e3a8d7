/*
 * Renders a scrollable recovery view from the state passed in. It shows one entry per unresolved
 * portal write, each with a button that asks the model to recover that record. When state holds a
 * pending receipt, it also shows the receipt's amount, invoice and date with a button that opens
 * the invoice. Every button is disabled while state.loading is true.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RecoveryContent(
    state: DirState,
    unresolvedWrites: List<PortalWriteJournal.Record>,
    model: DirViewModel,
) {
    Column(
        Modifier.padding(10.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Preverite izid prejšnjega poskusa", style = MaterialTheme.typography.titleSmall)
        // With an empty list and no pending receipt, only the title is shown.
        unresolvedWrites.forEach { record ->
            Text(
                "${record.action} · podjetje ${record.company}. Sprememba ostaja zaklenjena; preverjanje samo prebere lokalni register.",
                style = MaterialTheme.typography.bodySmall,
            )
            // The same record object goes to recoverPortalWrite; the list comes from the caller,
            // so nothing here removes the entry.
            OutlinedButton(onClick = { model.recoverPortalWrite(record) }, enabled = !state.loading) {
                Text("Preberi shranjeno stanje · ${record.action}")
            }
        }
        state.pendingReceipt?.let { receipt ->
            Text(
                "Prejem ${formatReportMoney(receipt.amountCents, receipt.currency)} · račun #${receipt.invoiceId} · ${receipt.paidOn}",
                style = MaterialTheme.typography.bodySmall,
            )
            // Only the invoice id is passed on; amount, currency and date are displayed but not
            // used by the button.
            OutlinedButton(onClick = { model.openInvoice(receipt.invoiceId) }, enabled = !state.loading) {
                Text("Odpri račun in znova pripravi potrdilo")
            }
        }
    }
}
