/*
 * Renders, as Compose UI, the summary of a document that has already been issued: totals and
 * status, storno and credit-note links, PDF, email and print actions, payments, the payment QR and
 * the storno entry point. The class holds no logic beyond reading the invoice, the DirState and
 * the session capability set. Each action either calls DirViewModel or writes into one of the
 * MutableState holders passed in, and whoever reads those holders decides what happens next. Most
 * write actions require Standalone mode or "invoice.write" in the session capabilities. A missing
 * session counts as an empty capability set.
 */
package com.valmevia.dir.android

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * Carries everything one summary needs. The constructor's hasStorno is a separate input from
 * invoice.hasStorno, and the code below uses each in different checks. Changing one does not
 * change the other.
 */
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
    /**
     * Is an extension on ColumnScope, so it only runs inside a caller's column. It is rebuilt on
     * every recomposition from the constructor values. The recurrence choice is its only
     * remembered local state.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Izdan dokument", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            CancellationCross(invoice)
            Text(invoice.number, style = MaterialTheme.typography.headlineSmall)
        }
        // For a storno document, or one that has a storno, only the gross total is shown.
        // Otherwise the paid amount follows it, for example gross 12300 and paid 5000 cents show
        // both amounts formatted through eur.
        Text(
            if (invoice.isStorno || hasStorno) "Skupaj ${eur(invoice.grossCents)}"
            else "Skupaj ${eur(invoice.grossCents)} · plačano ${eur(invoice.paidCents)}",
        )
        Text(statusLabel(invoice))
        // Duplicating is allowed in Standalone mode regardless of capabilities. Otherwise it needs
        // "invoice.write", so a null session hides the button.
        if (
            state.mode == OperatingMode.Standalone ||
            (state.session?.capabilities ?: emptySet()).contains("invoice.write")
        ) {
            OutlinedButton(
                onClick = { vm.duplicateInvoice(invoice) },
                enabled = !state.loading,
            ) { Text("Ponovi kot nov osnutek") }
        }
        // The stock warning appears whenever posting is "pending", even when the retry button
        // below is hidden.
        if (invoice.stockPostingState == "pending") {
            Text(
                "Zaloga čaka na knjiženje: ${invoice.stockPostingError}",
                color = MaterialTheme.colorScheme.error,
            )
            // Retry requires no storno flag on the invoice itself, no cancellation, and
            // "invoice.write". Unlike the duplicate action, Standalone mode alone does not enable
            // it.
            if (!invoice.hasStorno && !invoice.isCancelled) {
                val canWrite = (state.session?.capabilities ?: emptySet())
                    .contains("invoice.write")
                if (canWrite) {
                    Button(
                        { vm.retryInvoiceStock(invoice) },
                        enabled = !state.loading,
                    ) { Text("Ponovno knjiži zalogo") }
                }
            }
        }
        // Recurrence is offered only outside Standalone mode, only for docType "invoice", and only
        // when invoice.hasStorno is false.
        if (
            state.mode != OperatingMode.Standalone &&
            (state.session?.capabilities ?: emptySet()).contains("invoice.write") &&
            invoice.docType == "invoice" && !invoice.hasStorno
        ) {
            // Keyed by invoice id and stored frequency. Opening another invoice, or reloading a
            // changed frequency, resets the selection, while an unsaved pick survives ordinary
            // recompositions.
            val recurrence = remember(invoice.id, invoice.recurrenceFrequency) {
                mutableStateOf(invoice.recurrenceFrequency)
            }
            ReportSelect(
                "Ponavljanje",
                recurrence.value,
                listOf(
                    ReportChoice("none", "Brez"),
                    ReportChoice("daily", "Dnevno"),
                    ReportChoice("weekly", "Tedensko"),
                    ReportChoice("monthly", "Mesečno"),
                ),
                !state.loading,
            ) { recurrence.value = it }
            // Picking in the select above only changes local state. The choice reaches the view
            // model only when this button is pressed.
            OutlinedButton(
                { vm.setInvoiceRecurrence(invoice, recurrence.value) },
                enabled = !state.loading,
            ) { Text("Shrani ponavljanje") }
        }
        // A positive reversesInvoiceId means this document reverses another one. isCreditNote
        // picks the label, for example a credit note pointing at 42 shows the credit-note text
        // followed by "#42".
        if (invoice.reversesInvoiceId > 0) {
            Text(
                "${if (invoice.isCreditNote) "Dobropis k računu" else "Stornira račun"} " +
                    "#${invoice.reversesInvoiceId}",
            )
        }
        // Searches only state.invoices, so credit notes outside the loaded list are not listed.
        // The heading says the list reflects loaded history.
        val linkedCreditNotes = state.invoices.filter {
            it.isCreditNote && it.reversesInvoiceId == invoice.id
        }
        if (linkedCreditNotes.isNotEmpty()) {
            Text("Povezani dobropisi v naloženi zgodovini", style = MaterialTheme.typography.titleMedium)
            linkedCreditNotes.forEach { creditNote ->
                OutlinedButton(
                    onClick = { vm.openInvoice(creditNote.id) },
                    enabled = !state.loading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Odpri dobropis ${creditNote.number}") }
            }
            Text("Dobropis spremeni terjatev. Sam po sebi ne potrjuje vračila denarja.",
                style = MaterialTheme.typography.bodySmall)
        }
        if (invoice.eor.isNotBlank()) {
            Text("EOR ${invoice.eor}", style = MaterialTheme.typography.bodySmall)
        }
        // The selected language is passed out through onLocaleChange. The issued invoice data is
        // not touched here.
        InvoiceLanguageSelector(invoice.locale, onLocaleChange)
        Text(
            "Jezik spremeni samo PDF in e-pošto; izdan račun ostane nespremenjen.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Both buttons route through prepareDocument and act on the prepared file in its callback.
        // Unlike most buttons here, they stay enabled while loading.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { vm.prepareDocument(invoice) { openDocument(context, it) } },
                modifier = Modifier.weight(1f),
            ) { Text("Odpri PDF") }
            Button(
                onClick = { vm.prepareDocument(invoice) { sendPdf(context, invoice, it) } },
                modifier = Modifier.weight(1f),
            ) { Text("Pošlji PDF") }
        }
        // The prepared file is stored in pdfToSave before the launcher starts, so it is already
        // set when the save result comes back.
        OutlinedButton(
            onClick = { vm.prepareDocument(invoice) { pdf ->
                pdfToSave.value = pdf
                // Suggested name example: number "A-5" gives "dIR-A-5.pdf". A blank number with id
                // 17 gives "dIR-17.pdf".
                savePdf.launch("dIR-${invoice.number.ifBlank { invoice.id.toString() }}.pdf")
            } },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Shrani PDF") }
        // Email needs a non-archive invoice, a non-Standalone mode and "invoice.write". The button
        // is disabled while the recipient email is blank.
        if (!invoice.isArchive && state.mode != OperatingMode.Standalone &&
            (state.session?.capabilities ?: emptySet()).contains("invoice.write")
        ) {
            OutlinedButton(
                onClick = { vm.prepareInvoiceEmail(invoice) { emailPreview.value = it } },
                enabled = !state.loading && invoice.recipientEmail.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Pošlji račun na e-pošto") }
        }
        // Archive invoices get an explanation instead of the print action, because their summary
        // has no source items.
        if (invoice.isArchive) {
            Text(
                "Arhivski račun: PDF je rekonstruirana arhivska kopija. " +
                    "Povzetek brez izvornih postavk se ne more izpisati.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            OutlinedButton(
                onClick = { showPrint.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Pošlji v tiskalnik tega telefona ali Wi-Fi tiskalnik") }
        }
        // The whole payments section applies only to docType "invoice". Other document types skip
        // straight to the QR check.
        if (invoice.docType == "invoice") {
            HorizontalDivider()
            Text("Plačila", style = MaterialTheme.typography.titleMedium)
            // pendingReceipt belongs to the global state, not to this invoice. It is shown even
            // when its invoiceId differs, which is why that id is printed in the text.
            state.pendingReceipt?.let { pending ->
                Text(
                    "Izid prejema še ni razrešen: račun #${pending.invoiceId}, " +
                        "${formatReportMoney(pending.amountCents, pending.currency)} · " +
                        "${pending.paidOn} · ${paymentMethodLabel(pending.method)} · ${pending.reference}",
                    color = MaterialTheme.colorScheme.error,
                )
                Text(
                    "Poskus ${pending.requestId}. Preverjanje samo prebere portal; plačila ne pošlje ponovno.",
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedButton(
                    onClick = { vm.recoverManualReceipt() },
                    enabled = !state.loading,
                ) { Text("Preveri, ali portal ima prejem") }
                // Only after absence is confirmed can the receipt be recorded once, discarded, or
                // edited. Recording additionally requires "invoice.write".
                if (pending.absentConfirmed) {
                    val canRecord = (state.session?.capabilities ?: emptySet())
                        .contains("invoice.write")
                    Button(
                        onClick = { vm.retryManualReceipt() },
                        enabled = !state.loading && canRecord,
                    ) { Text("Vpiši prejem enkrat v portal") }
                    TextButton(
                        onClick = { vm.discardAbsentReceipt() },
                        enabled = !state.loading,
                    ) { Text("Prekliči osnutek po odsotnosti") }
                    // Offered only when the pending receipt belongs to this invoice. The order
                    // matters: the pending receipt is discarded first, then reused as the draft,
                    // and then the payment dialog is opened with it prefilled.
                    if (pending.invoiceId == invoice.id) {
                        TextButton(
                            onClick = {
                                vm.discardAbsentReceipt()
                                receiptDraft.value = pending
                                showAddPayment.value = true
                            },
                            enabled = !state.loading,
                        ) { Text("Spremeni isti zapis") }
                    }
                }
            }
            // This warning is independent of the storno line below, so both can appear.
            if (invoice.requiresCorrectionBalanceReview) {
                Text(
                    "Račun ima dobropis. Za nadaljnja plačila mora strežnik " +
                        "potrditi preostalo terjatev; izdaja dobropisa ni vračilo denarja.",
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // The first matching case wins. Storno beats correction review, which beats the normal
            // case. The review case formats through displayMoney with the invoice and leaves out
            // the open amount.
            Text(
                when {
                    hasStorno -> "Račun ima storno; novih plačil ne beležite."
                    invoice.requiresCorrectionBalanceReview -> "Evidentirano plačano ${displayMoney(invoice, invoice.paidCents)} · preostanek še ni potrjen"
                    else -> "Plačano ${eur(invoice.paidCents)} · odprto ${eur(invoice.openCents)}"
                },
            )
            // An empty payment list with paidCents above zero means only a total is known. With
            // zero, nothing has been recorded.
            if (invoice.payments.isEmpty()) {
                Text(
                    if (invoice.paidCents > 0) "Skupni plačani znesek je zabeležen, posamezni vnosi niso na voljo."
                    else "Ni zabeleženih plačil.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The reference is appended with a separator only when it is not blank.
            invoice.payments.forEach { payment ->
                Text(
                    "${payment.paidOn} · ${eur(payment.amountCents)} · ${paymentMethodLabel(payment.method)}" +
                        payment.reference.takeIf(String::isNotBlank)?.let { " · $it" }.orEmpty(),
                )
            }
            OutlinedButton(
                onClick = { vm.checkInvoicePayments(invoice) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Preveri portal in Banka zdaj") }
            // The bank shortcuts depend only on "bank.write", whatever the operating mode.
            if ((state.session?.capabilities ?: emptySet()).contains("bank.write")) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = { vm.openBank() },
                        modifier = Modifier.weight(1f),
                    ) { Text("Poišči v banki") }
                    OutlinedButton(
                        onClick = { vm.openBankImport() },
                        modifier = Modifier.weight(1f),
                    ) { Text("Statementi") }
                }
            }
            // All four must hold, for example openCents 0, or an invoice from the excluded import
            // source, gives false. It uses the constructor's hasStorno, not invoice.hasStorno.
            val canPay = invoice.openCents > 0 &&
                invoice.acceptsPayments &&
                !hasStorno &&
                invoice.importedFrom != "cebelca"
            // Entering a payment also needs Standalone mode or "invoice.write". Otherwise the
            // button is not shown at all.
            val canEnterPayment = canPay &&
                (
                    state.mode == OperatingMode.Standalone ||
                        (state.session?.capabilities ?: emptySet()).contains("invoice.write")
                    )
            if (canEnterPayment) {
                // Because && binds tighter than ||, Standalone mode alone enables the button. In
                // other modes, receipts must be writable and no receipt may be pending.
                Button(
                    onClick = { showAddPayment.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.loading && (
                        state.mode == OperatingMode.Standalone ||
                            state.invoiceDefaults.receiptsWritable &&
                            state.pendingReceipt == null
                        ),
                ) { Text("Vpiši plačilo") }
                // Explains only the read-only case. A blocking pending receipt is already
                // described above.
                if (
                    state.mode != OperatingMode.Standalone &&
                    !state.invoiceDefaults.receiptsWritable
                ) {
                    Text("Portal trenutno dovoljuje samo branje prejemov. Osvežite podatke pred novim vnosom.")
                }
            }
            Text(
                "QR pripravi nakazilo, ne potrjuje prejema. Za bančno uskladitev " +
                    "odprite Banka, če imate dostop.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Sits outside the docType check, so any document with an open balance that accepts
        // payments and has no storno gets the QR button. The button is disabled while paymentQr is
        // null.
        if (invoice.openCents > 0 && invoice.acceptsPayments && !hasStorno) {
            Button(
                onClick = { shownPaymentQr.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = paymentQr != null,
            ) { Text("Prikaži plačilni QR (SEPA)") }
            if (paymentQr == null) {
                Text(
                    "Za plačilni QR v nastavitvah izdajatelja vnesite veljaven IBAN in naziv prejemnika.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Share and import links need a non-archive invoice, a non-Standalone mode and
        // "invoice.write".
        if (
            !invoice.isArchive && state.mode != OperatingMode.Standalone &&
            (state.session?.capabilities ?: emptySet()).contains("invoice.write")
        ) {
            OutlinedButton(
                onClick = { vm.createInvoiceShare(invoice) { shownShare.value = it } },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Nova omejena povezava za stranko") }
            // The import button appears only when DirApi.isTrustedImportUrl accepts the invoice's
            // import URL. Pressing it hands that URL to shownImport.
            if (DirApi.isTrustedImportUrl(invoice.importUrl)) {
                OutlinedButton(
                    onClick = { shownImport.value = invoice.importUrl },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Nova uvozna povezava v prometno") }
            }
        }
        // Offered whenever an online, non-archive invoice has no EOR and its fiscal state is
        // anything other than "not_required". There is no capability or loading check.
        if (
            !invoice.isArchive && state.mode != OperatingMode.Standalone &&
            invoice.eor.isBlank() && invoice.fiscalState != "not_required"
        ) {
            OutlinedButton(
                onClick = { vm.retryFiscal(invoice) },
            ) { Text("Ponovno pošlji za simulirane slovenske e-storitve") }
        }
        // Storno handling applies only to issued invoices of docType "invoice".
        if (invoice.docType == "invoice" && invoice.status == "issued") {
            // Falls back to a storno found in the loaded invoice list when the invoice has no storno id.
            val stornoInvoice = state.invoices.firstOrNull{it.isStorno && it.reversesInvoiceId==invoice.id}
            // Example: stornoId 0 and a loaded storno with id 42 give 42. Neither gives 0, which
            // falls through to the later branches.
            val linkStorno = invoice.stornoId.takeIf { it > 0 }
                ?: stornoInvoice?.id ?: 0L
            if (linkStorno > 0) {
                // Counts as issued if either the invoice's stornoStatus or the loaded storno's
                // status says "issued". Otherwise the storno is reported as still in preparation.
                val stornoIssued = invoice.stornoStatus == "issued" || stornoInvoice?.status == "issued"
                Text(if (stornoIssued) "Račun je storniran." else "Storno je v pripravi.")
                OutlinedButton(
                    onClick = { vm.openInvoice(linkStorno) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Odpri storno") }
            } else if (invoice.stornoAllowed == false || invoice.isArchive) {
                // "== false" means a null stornoAllowed does not block here. A blank reason falls
                // back to the archive guidance text.
                Text(invoice.stornoReason.ifBlank { "Popravek arhivskega računa uredite v izvornem programu z računovodjo." }, color=MaterialTheme.colorScheme.onSurfaceVariant)
            } else if (invoice.requiresCorrectionBalanceReview) {
                Text(
                    "Račun ima dobropis. Celoten storno bi lahko podvojil popravek; " +
                        "najprej preverite povezane dokumente.",
                    color = MaterialTheme.colorScheme.error,
                )
            } else if (invoice.canPrepareFullStorno) {
                // The full storno only sets showStornoConfirm. Nothing is reversed until that
                // confirmation is handled elsewhere.
                val canStorno = state.mode == OperatingMode.Standalone ||
                    (state.session?.capabilities ?: emptySet()).contains("invoice.write")
                if (canStorno) {
                    OutlinedButton(
                        onClick = { showStornoConfirm.value = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Pripravi celoten storno") }
                }
            }
        }
    }
    }

    /** The dialogs that the buttons above open through the state holders (IssuedSummaryDialogs.kt). */
    @Composable
    fun Dialogs() = IssuedSummaryDialogs(
        invoice, state, vm, context, emailPreview, showPrint, showAddPayment, paymentQr, shownPaymentQr, shownShare,
        shownImport, showStornoConfirm, receiptDraft,
    )
}
