/*
 * Renders the body of one invoice card inside a padded column. It shows a header with a
 * cancellation mark and the invoice number, the recipient, a summary line, payment and stock
 * notices, the gross total, any open balance with its due state, and buttons that link to related
 * invoices. Every value comes from the Invoice fields, passed through the helpers statusLabel,
 * displayMoney, dueOn and isOverdue. Link buttons look up the related invoice in byId to show its
 * number and call open with that invoice's id.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/**
 * The byId map is read only to label the storno and reversal links. The open callback receives the
 * id of the linked invoice.
 */
@Composable
internal fun ColumnScope.InvoiceCardContent(
    invoice: Invoice,
    today: LocalDate?,
    open: (Long) -> Unit,
    byId: Map<Long, Invoice>
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            CancellationCross(invoice)
            // A blank number falls back to the id, so id 42 shows "Osnutek #42".
            Text(invoice.number.ifBlank { "Osnutek #${invoice.id}" }, fontWeight = FontWeight.Bold)
        }
        Text(invoice.recipientName.ifBlank { "Brez prejemnika" })
        // Premise and device are joined with " / " after blanks are dropped. That pair, the issue
        // date and the status are then joined with " · ", skipping blanks, so no separator is left
        // dangling. For example, premise "P1" with a blank device gives just "P1". Paid and partly
        // paid invoices use the normal content colour; all others are muted.
        Text(
            listOf(invoice.issueDate, statusLabel(invoice), listOf(invoice.premiseId, invoice.deviceId).filter { it.isNotBlank() }.joinToString(" / "))
                .filter { it.isNotBlank() }.joinToString(" · "),
            color = if (invoice.isPaid || invoice.isPartiallyPaid){LocalContentColor.current} else {MaterialTheme.colorScheme.onSurfaceVariant}
        )
        // Only the exact state "pending" shows the stock warning.
        if (invoice.stockPostingState == "pending") {
            Text("Zaloga čaka na knjiženje", color = MaterialTheme.colorScheme.error)
        }
        if (invoice.isPaid) {
            Text("✓ Plačano", fontWeight = FontWeight.SemiBold)
        }
        if (invoice.isPartiallyPaid) {
            Text("◐ Delno plačano · ${displayMoney(invoice, invoice.paidCents)}", fontWeight = FontWeight.SemiBold)
        }
        Text(displayMoney(invoice, invoice.grossCents), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // The open amount is shown only when it is positive and the invoice accepts payments. The
        // due line also needs dueOn to return a value, and isOverdue picks both the label and the
        // error colour.
        if (invoice.openCents > 0 && invoice.acceptsPayments) {
            Text("Odprto ${displayMoney(invoice, invoice.openCents)}", color = MaterialTheme.colorScheme.error)
            invoice.dueOn()?.let {
                Text(if (invoice.isOverdue(today!!)) "Zapadlo ${invoice.dueDate}" else "Zapadlost ${invoice.dueDate}",
                    color = if (invoice.isOverdue(today)) MaterialTheme.colorScheme.error else LocalContentColor.current,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
        if (invoice.stornoId > 0) {
            // Keying remember on open and invoice reuses the same click lambda across
            // recompositions until either changes. The trailing Unit fixes the lambda's result
            // type.
            val stornoClick = remember(open, invoice) {
                {
                    open(invoice.stornoId)
                    Unit
                }
            }
            TextButton(onClick = stornoClick) {
                // A linked invoice that is missing from byId, or has a blank number, falls back to
                // its id, so id 7 shows "Storno #7".
                val storno = byId[invoice.stornoId]
                Icon(
                    Icons.Default.OpenInNew,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(Modifier.width(5.dp))
                Text("Storno ${(storno?.number?.takeIf { it.isNotBlank() }) ?: "#${invoice.stornoId}"}")
            }
        }
        // This mirrors the storno link for the invoice being reversed, with the same number-or-id
        // fallback.
        if (invoice.reversesInvoiceId > 0) {
            val reversalClick = remember(open, invoice) {
                {
                    open(invoice.reversesInvoiceId)
                    Unit
                }
            }
            TextButton(onClick = reversalClick) {
                val reversed = byId[invoice.reversesInvoiceId]
                Icon(
                    Icons.Default.OpenInNew,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(Modifier.width(5.dp))
                Text("Račun ${(reversed?.number?.takeIf { it.isNotBlank() }) ?: "#${invoice.reversesInvoiceId}"}")
            }
        }
    }
}
