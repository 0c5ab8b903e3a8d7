/*
 * Stand-in for IssuedSummaryContent (issue 8, IssuedSummaryContent.kt, which waits in src/pending)
 * so the invoice editor can show an issued document meanwhile: its number, total and status, the
 * PDF language, and the PDF open, send and save actions, as the real summary does. Issue 8 deletes
 * this file when the real summary comes into the build.
 */
package com.valmevia.dir.android

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.MutableState
import java.io.File
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class IssuedSummaryContent(
    private val invoice: Invoice,
    private val hasStorno: Boolean,
    private val state: DirState,
    private val vm: DirViewModel,
    private val onLocaleChange: (String) -> Unit,
    private val pdfToSave: MutableState<File?>,
    private val savePdf: ManagedActivityResultLauncher<String, Uri?>,
    private val emailPreview: MutableState<InvoiceEmailPreview?>,
    private val showPrint: MutableState<Boolean>,
    private val showAddPayment: MutableState<Boolean>,
    private val paymentQr: PaymentQr?,
    private val shownPaymentQr: MutableState<Boolean>,
    private val shownShare: MutableState<InvoiceShare?>,
    private val shownImport: MutableState<String?>,
    private val showStornoConfirm: MutableState<Boolean>,
    private val context: Context,
    private val receiptDraft: MutableState<ManualReceipt?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Izdan dokument", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                CancellationCross(invoice)
                Text(invoice.number, style = MaterialTheme.typography.headlineSmall)
            }
            Text(if (invoice.isStorno || hasStorno) "Skupaj ${eur(invoice.grossCents)}" else "Skupaj ${eur(invoice.grossCents)} · plačano ${eur(invoice.paidCents)}")
            Text(statusLabel(invoice))
            if (invoice.eor.isNotBlank()) Text("EOR ${invoice.eor}", style = MaterialTheme.typography.bodySmall)
            InvoiceLanguageSelector(invoice.locale, onLocaleChange)
            Text("Jezik spremeni samo PDF in e-pošto; izdan račun ostane nespremenjen.", style = MaterialTheme.typography.bodySmall)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ vm.prepareDocument(invoice) { openDocument(context, it) } }, Modifier.weight(1f)) { Text("Odpri PDF") }
                Button({ vm.prepareDocument(invoice) { sendPdf(context, invoice, it) } }, Modifier.weight(1f)) { Text("Pošlji PDF") }
            }
            OutlinedButton({
                vm.prepareDocument(invoice) { pdf ->
                    pdfToSave.value = pdf
                    savePdf.launch("dIR-${invoice.number.ifBlank { invoice.id.toString() }}.pdf")
                }
            }, Modifier.fillMaxWidth()) { Text("Shrani PDF") }
        }
    }
}
