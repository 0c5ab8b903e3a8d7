/*
 * Renders a full-screen invoice preview: a top bar carrying the print, email, issue, back and
 * close actions, then a column of status rows above the PDF pages. The caller owns all state and
 * actions; this content only chooses which rows and buttons show. The busy flag shows a progress
 * bar and disables both retry buttons.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
private fun InvoicePreviewDialogContent(
    invoice: Invoice,
    file: File?,
    busy: Boolean,
    error: String?,
    fiscalConfirm: Boolean,
    print: () -> Unit,
    email: () -> Unit,
    issue: () -> Unit,
    back: () -> Unit,
    close: () -> Unit,
    message: String?,
    reload: (() -> Unit)?,
    retryStock: (() -> Unit)?,
) {
    Surface(Modifier.fillMaxSize()) {
        // Content insets are zero because safe-drawing and IME padding are already on the
        // modifier; letting the Scaffold add them too would pad twice.
        Scaffold(
            Modifier.fillMaxSize().safeDrawingPadding().imePadding(),
            topBar = { InvoicePreviewTopBar(invoice, busy, fiscalConfirm, print, email, issue, back, file, message, close) },
            contentWindowInsets = WindowInsets(0, 0, 0, 0)
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(it)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // A null reload callback hides this button even when an error is shown.
                if (error != null && reload != null) {
                    OutlinedButton(reload, enabled = !busy) { Text("Znova") }
                }
                if (invoice.stockPostingState == "pending") {
                    Text("Zaloga čaka: ${invoice.stockPostingError}", color = MaterialTheme.colorScheme.error)
                }
                // Stock retry needs a pending posting on an invoice with no storno that is not
                // cancelled, plus a retry callback; the pending message above shows regardless.
                if (invoice.stockPostingState == "pending" && !invoice.hasStorno && !invoice.isCancelled && retryStock != null) {
                    OutlinedButton(retryStock, enabled = !busy) { Text("Ponovi zalogo") }
                }
                // Issued invoice whose fiscalisation is neither confirmed nor exempt and has no EOR yet
                if (!invoice.isDraft && !setOf("", "confirmed", "not_required").contains(invoice.fiscalState) && invoice.eor.isBlank()) {
                    // Drafts, a non-blank eor, and an empty, confirmed or not_required state all
                    // hide this row.
                    Text("FURS: ${invoice.fiscalState}. Ponovitev potrjevanja je na izdanem dokumentu.", color = MaterialTheme.colorScheme.error)
                }
                // Pages fill the remaining height; without a file a weighted Spacer holds that
                // space so the rows above stay put.
                file?.let { PdfPages(it, Modifier.weight(1f)) } ?: Spacer(Modifier.weight(1f))
            }
        }
    }
}
