/*
 * The dialogs that the issued-invoice summary (IssuedSummaryContent) opens through its state
 * holders: the email confirmation, printing (the system print service or the paired Bluetooth
 * thermal printer), entering a received payment (in the page), the SEPA payment QR, the customer share link and
 * the import link with their QR codes, and the full-storno confirmation.
 */
package com.valmevia.dir.android

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.time.LocalDate

/**
 * Each dialog is driven by its own state holder, and each close handler resets only that holder
 * (to null or false). If the caller sets several holders at once, several dialogs compose
 * together. The caller owns every holder; this function only reads them and clears them.
 */
@Composable
internal fun IssuedSummaryDialogs(
    invoice: Invoice,
    state: DirState,
    vm: DirViewModel,
    context: Context,
    emailPreview: MutableState<InvoiceEmailPreview?>,
    showPrint: MutableState<Boolean>,
    showAddPayment: MutableState<Boolean>,
    paymentQr: PaymentQr?,
    shownPaymentQr: MutableState<Boolean>,
    shownShare: MutableState<InvoiceShare?>,
    shownImport: MutableState<String?>,
    showStornoConfirm: MutableState<Boolean>,
    receiptDraft: MutableState<ManualReceipt?>,
) {
    // A non-null preview both opens the email dialog and supplies its recipient, sender and
    // locale. Dismissing sets the preview back to null.
    emailPreview.value?.let { preview -> InvoiceEmailDialog(invoice, preview, state, vm) { emailPreview.value = null } }
    if (showPrint.value) PrintDialog(invoice, state, vm, context) { showPrint.value = false }
    // Closing the payment form also drops receiptDraft. The next time the form opens, it starts
    // from the invoice's open amount instead of the old draft.
    if (showAddPayment.value) AddPaymentDialog(invoice, receiptDraft.value, vm) {
        showAddPayment.value = false
        receiptDraft.value = null
    }
    // The dialog needs both the flag and a non-null paymentQr. If the flag is set while paymentQr
    // is null, nothing is shown and the flag stays set.
    if (shownPaymentQr.value && paymentQr != null) {
        // The lines are built with listOfNotNull, so null entries drop out. A blank reference also
        // drops out because of takeIf. For example, a blank reference leaves the beneficiary, the
        // IBAN and the formatted amount.
        QrDialog({ Row(verticalAlignment = Alignment.CenterVertically) { PaymentQrIconContent(paymentQr, invoice).run { Content() } } },
            paymentQr.payload, "Plačilni QR", listOfNotNull(paymentQr.beneficiary, paymentQr.iban, eur(paymentQr.amountCents),
                paymentQr.reference.takeIf { it.isNotBlank() }?.let { "Sklic $it" })) { shownPaymentQr.value = false }
    }
    // When expiresAt is blank, the validity line ends with "preklica" in place of a date.
    shownShare.value?.let { share ->
        QrDialog({ Text("Povezava za stranko ${share.invoiceNumber}") }, share.url, "QR povezave za stranko",
            listOf(share.url, "Velja do ${share.expiresAt.ifBlank { "preklica" }}")) { shownShare.value = null }
    }
    shownImport.value?.let { url ->
        QrDialog({ Text("Uvozna povezava") }, url, "QR uvozne povezave", listOf(url)) { shownImport.value = null }
    }
    // Confirming first closes the dialog and then calls vm.prepareStorno. The warning quotes the
    // invoice's full gross amount, because the storno covers the whole invoice.
    if (showStornoConfirm.value) AlertDialog(
        onDismissRequest = { showStornoConfirm.value = false },
        title = { Text("Pripravim celoten storno?") },
        text = { Text("Storno osnutek bo zmanjšal terjatev za ${eur(invoice.grossCents)}. Pred izdajo ga preverite v predogledu.") },
        confirmButton = { TextButton({ showStornoConfirm.value = false; vm.prepareStorno(invoice) }) { Text("Pripravi storno") } },
        dismissButton = { TextButton({ showStornoConfirm.value = false }) { Text("Prekliči") } },
    )
}

/** The recipient, sender and language the portal will use; an earlier attempt must be confirmed again. */
@Composable
private fun InvoiceEmailDialog(invoice: Invoice, preview: InvoiceEmailPreview, state: DirState, vm: DirViewModel, dismiss: () -> Unit) {
    // The earlier attempt is looked up in composition, once per invoice id, because remember is
    // keyed on invoice.id. With no session the value is null, so the warning and checkbox stay
    // hidden.
    val previous = remember(invoice.id) { state.session?.let { vm.api.invoiceEmailAttempt(it, invoice.id) } }
    // The checkbox starts unchecked each time the dialog enters composition. Its state and
    // previous are both handed to InvoiceEmailConfirmationButton.
    val repeatConfirmed = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("Pošljem račun ${invoice.number}?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Prejemnik: ${preview.to}")
                Text("Pošiljatelj: ${preview.from}")
                Text("Jezik: ${preview.locale}")
                // The warning and the re-send checkbox appear only when an earlier attempt was
                // found. The attempt's value is shown in parentheses.
                if (previous != null) {
                    Text("Račun je bil že poslan ali poskus ni potrjen ($previous).")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(repeatConfirmed.value, { repeatConfirmed.value = it })
                        Text("Prejemnikova pošta je preverjena, pošlji znova")
                    }
                }
            }
        },
        confirmButton = { InvoiceEmailConfirmationButton(dismiss, vm, invoice, repeatConfirmed, preview, state, previous) },
        dismissButton = { TextButton(dismiss) { Text("Prekliči") } },
    )
}

/** The system print service with the invoice PDF, or the thermal printer chosen in the output settings. */
@Composable
private fun PrintDialog(invoice: Invoice, state: DirState, vm: DirViewModel, context: Context, close: () -> Unit) {
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Natisni račun ${invoice.number}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The dialog closes before the PDF is prepared. An exception from printPdfDocument
                // is caught and passed to vm.fail, so it does not escape the callback.
                OutlinedButton({
                    close()
                    vm.prepareDocument(invoice) { pdf ->
                        try { printPdfDocument(context, invoice, pdf) } catch (error: Exception) { vm.fail(error) }
                    }
                }, Modifier.fillMaxWidth()) { Text("Sistemsko tiskanje (PDF)") }
                // The Bluetooth option closes the dialog and hands the invoice to vm.printInvoice.
                // Its label shows the configured printer name, or a generic name when the name is
                // blank.
                OutlinedButton({ close(); vm.printInvoice(invoice) }, Modifier.fillMaxWidth()) {
                    Text("Bluetooth: ${state.outputSettings.printerName.ifBlank { "termalni tiskalnik" }}")
                }
            }
        },
        confirmButton = { TextButton(close) { Text("Zapri") } },
    )
}

/**
 * The amount (PaymentInputPolicy), date, method and reference of a received payment; an earlier draft prefills it.
 * It stands in the page below the summary rather than in a window, so typing keeps the list's keyboard handling.
 */
@Composable
private fun AddPaymentDialog(invoice: Invoice, draft: ManualReceipt?, vm: DirViewModel, close: () -> Unit) {
    // The cents are shown as euros with a decimal comma. For example, openCents 12345 becomes
    // BigDecimal 12345, then 123.45 after movePointLeft(2), then "123,45". The remember calls have
    // no keys, so the prefills are computed only when the form enters composition.
    val amount = remember { mutableStateOf(BigDecimal(draft?.amountCents ?: invoice.openCents).movePointLeft(2).toPlainString().replace('.', ',')) }
    // The default is today's date in ISO form (yyyy-MM-dd), from LocalDate.toString.
    val paidOn = remember { mutableStateOf(draft?.paidOn ?: LocalDate.now().toString()) }
    val method = remember { mutableStateOf(draft?.method ?: "transfer") }
    val reference = remember { mutableStateOf(draft?.reference.orEmpty()) }
    // methods is the open flag of the payment-method dropdown.
    val methods = remember { mutableStateOf(false) }
    // The error message shows under the amount field. Any edit to the amount clears it.
    val error = remember { mutableStateOf<String?>(null) }
    ElevatedCard(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Vpiši plačilo", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(amount.value, { amount.value = it; error.value = null }, label = { Text("Znesek €") },
                isError = error.value != null, supportingText = error.value?.let { { Text(it) } }, singleLine = true)
            OutlinedTextField(paidOn.value, { paidOn.value = it }, label = { Text("Datum plačila") }, singleLine = true)
            Box {
                OutlinedButton({ methods.value = true }) { Text("Način plačila: ${paymentMethodLabel(method.value)}") }
                DropdownMenu(methods.value, { methods.value = false }) {
                    IssuePayment.paymentMethods.forEach {
                        DropdownMenuItem({ Text(paymentMethodLabel(it)) }, { method.value = it; methods.value = false })
                    }
                }
            }
            OutlinedTextField(reference.value, { reference.value = it }, label = { Text("Sklic") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(close) { Text("Prekliči") }
                TextButton({
                    // PaymentInputPolicy.cents returns null for input it cannot parse. In that
                    // case the error is set and the form stays open. Otherwise the form closes,
                    // and the payment is saved with a trimmed date and the reference as typed.
                    val cents = PaymentInputPolicy.cents(amount.value)
                    if (cents == null) error.value = "Znesek ni veljavno število."
                    else {
                        close()
                        vm.addPayment(invoice, cents, paidOn.value.trim(), method.value, reference.value)
                    }
                }) { Text("Shrani plačilo") }
            }
        }
    }
}

/** A QR code of [value] with the lines that explain it. */
@Composable
private fun QrDialog(title: @Composable () -> Unit, value: String, description: String, lines: List<String>, close: () -> Unit) {
    // The bitmap is regenerated only when value changes. It is rendered at 600 pixels and drawn in
    // a 240dp box.
    val bitmap = remember(value) { qrBitmap(value, 600).asImageBitmap() }
    AlertDialog(
        onDismissRequest = close,
        title = title,
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Image(bitmap, description, Modifier.size(240.dp))
                lines.forEach { Text(it) }
            }
        },
        confirmButton = { TextButton(close) { Text("Zapri") } },
    )
}
