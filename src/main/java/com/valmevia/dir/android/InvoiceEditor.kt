/*
 * The invoice editor that opens over the shell while an invoice is selected. A draft shows its
 * recipient, dates and language, the premise and device it is issued on, its lines, totals,
 * payment and notes, with save and preview at the bottom; the preview leads to issuing. An issued
 * document shows its summary (PDF, language, payments). The edited copy lives in one state that
 * the sections replace whole; leaving with unsaved changes asks first.
 */
package com.valmevia.dir.android

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.launch

@Composable
fun InvoiceEditor(state: DirState, invoice: Invoice, vm: DirViewModel) {
    // A new selected invoice (opened, saved or issued) starts a new edited copy.
    val value = remember(invoice) { mutableStateOf(invoice) }
    val writable = state.mode == OperatingMode.Standalone || "invoice.write" in state.session?.capabilities.orEmpty()
    val editable = writable && value.value.isDraft && value.value.docType != "storno"
    val wide = LocalAppWindowClass.current != AppWindowClass.Compact
    val leaveConfirm = remember { mutableStateOf(false) }
    val partnerMenu = remember { mutableStateOf(false) }
    val alreadyPaid = rememberSaveable { mutableStateOf(false) }
    val paidOn = rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    val paidMethod = rememberSaveable { mutableStateOf("transfer") }
    val previewFile = remember { mutableStateOf<File?>(null) }
    val issueConfirm = remember { mutableStateOf(false) }
    val pdfToSave = remember { mutableStateOf<File?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        val file = pdfToSave.value
        if (uri != null && file != null) scope.launch { savePdf(context, uri, file) }
    }
    BackHandler { leaveEditor(value.value, invoice, writable, leaveConfirm, vm) }
    Scaffold(
        topBar = { InvoiceEditorTopBar(state, invoice, writable, value, leaveConfirm, vm, context, scope).Content() },
        bottomBar = { InvoiceEditor(value, wide, writable, vm, state, focus, keyboard, previewFile, issueConfirm) },
    ) { padding ->
        LazyVerticalGrid(
            GridCells.Fixed(if (wide) 2 else 1),
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (!value.value.isDraft) item(span = { GridItemSpan(maxLineSpan) }) {
                val summary = IssuedSummaryContent(
                    value.value, value.value.hasStorno, state, vm,
                    onLocaleChange = { value.value = value.value.copy(locale = it) },
                    pdfToSave = pdfToSave,
                    savePdf = saveLauncher,
                    emailPreview = remember { mutableStateOf<InvoiceEmailPreview?>(null) },
                    showPrint = remember { mutableStateOf(false) },
                    showAddPayment = remember { mutableStateOf(false) },
                    paymentQr = PaymentQrPolicy.create(value.value, value.value.sellerSnapshot ?: state.invoiceSettings),
                    shownPaymentQr = remember { mutableStateOf(false) },
                    shownShare = remember { mutableStateOf<InvoiceShare?>(null) },
                    shownImport = remember { mutableStateOf<String?>(null) },
                    showStornoConfirm = remember { mutableStateOf(false) },
                    context = context,
                    receiptDraft = remember { mutableStateOf<ManualReceipt?>(null) },
                )
                ElevatedCard(Modifier.fillMaxWidth()) { summary.run { Content() } }
                summary.Dialogs()
            }
            item { InvoiceEditorRecipientItem(editable, value, wide, partnerMenu, state)(this) }
            item { InvoiceEditorItem(editable, value).run { invoke() } }
            if (value.value.isDraft && state.mode != OperatingMode.Standalone && state.premiseDevices.any { it.issuable }) {
                item(span = { GridItemSpan(maxLineSpan) }) { PremiseDevicePicker(state, value, editable, vm) }
            }
            value.value.lines.indices.forEach { index ->
                item(span = { GridItemSpan(maxLineSpan) }) { InvoiceLineEditor(value, index, state, editable) }
            }
            if (editable) item(span = { GridItemSpan(maxLineSpan) }) { AddInvoiceLineButton(value) }
            item { InvoiceTotalsItem(value) }
            item { InvoiceEditorFieldsItem(state, editable, value, paidOn, paidMethod, alreadyPaid).run { Content() } }
            if (editable && value.value.id > 0) item(span = { GridItemSpan(maxLineSpan) }) { InvoiceDeleteButtonItem(vm, value).run { Content() } }
        }
    }
    val file = previewFile.value
    if (issueConfirm.value && file != null) {
        val current = value.value
        InvoicePreviewDialog(
            invoice = current,
            file = file,
            busy = state.loading,
            error = state.error,
            fiscalConfirm = state.mode != OperatingMode.Standalone && state.invoiceDefaults.fiscalConfirm,
            back = { issueConfirm.value = false },
            issue = {
                // The already-paid choice of an invoice goes with the issue as its payment.
                val payment = if (alreadyPaid.value && current.docType == "invoice") IssuePayment(paidOn.value, paidMethod.value) else null
                vm.issueInvoice(current, payment) { issued -> vm.prepareDocument(issued) { previewFile.value = it } }
            },
            close = {
                issueConfirm.value = false
                previewFile.value = null
            },
            print = { printPdfDocument(context, current, file) },
            reload = { vm.prepareDocument(current) { previewFile.value = it } },
            retryStock = { vm.retryInvoiceStock(current) },
        )
    }
    if (leaveConfirm.value) AlertDialog(
        onDismissRequest = { leaveConfirm.value = false },
        title = { Text("Zapustim osnutek?") },
        text = { Text("Spremembe osnutka niso shranjene.") },
        confirmButton = { TextButton({ leaveConfirm.value = false; vm.closeInvoice() }) { Text("Zavrzi spremembe") } },
        dismissButton = { TextButton({ leaveConfirm.value = false }) { Text("Ostani") } },
    )
}

/** Closes the editor, or asks first when a writable draft has unsaved changes. */
private fun leaveEditor(current: Invoice, saved: Invoice, writable: Boolean, leaveConfirm: MutableState<Boolean>, vm: DirViewModel) {
    if (hasUnsavedDraftChanges(current, saved, writable)) leaveConfirm.value = true else vm.closeInvoice()
}

/** The top bar's back button. */
@Composable
internal fun TopAppBarTitle(
    invoice: Invoice,
    state: DirState,
    linkedInitial: Invoice,
    writable: Boolean,
    leaveConfirm: MutableState<Boolean>,
    vm: DirViewModel,
) {
    IconButton({ leaveEditor(invoice, linkedInitial, writable, leaveConfirm, vm) }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Nazaj na seznam")
    }
}

@Composable
internal fun InvoiceEditorHeading(invoice: Invoice) {
    Column {
        Text(if (invoice.isDraft) "Osnutek računa" else "Račun ${invoice.number}")
        if (invoice.recipientName.isNotBlank()) Text(invoice.recipientName, style = MaterialTheme.typography.bodySmall)
    }
}

/** The language of the invoice's PDF and email. */
@Composable
fun InvoiceLanguageSelector(locale: String, onChange: (String) -> Unit) {
    ReportSelect(
        "Jezik PDF in e-pošte",
        locale,
        listOf(
            ReportChoice("sl", "Slovenščina"), ReportChoice("en", "English"), ReportChoice("de", "Deutsch"),
            ReportChoice("pl", "Polski"), ReportChoice("hr", "Hrvatski"),
        ),
        modifier = Modifier.fillMaxWidth(),
        select = onChange,
    )
}

/**
 * The FURS business premise and device a draft is issued on, from the pairs the portal allows, and
 * a button that keeps the chosen pair as this phone's default for new invoices.
 */
@Composable
private fun PremiseDevicePicker(state: DirState, value: MutableState<Invoice>, editable: Boolean, vm: DirViewModel) {
    val pairs = state.premiseDevices.filter { it.issuable }
    val chosen = pairs.firstOrNull { it.premiseId == value.value.premiseId && it.deviceId == value.value.deviceId }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        ReportSelect(
            "Poslovni prostor / naprava",
            chosen?.label.orEmpty(),
            pairs.map { ReportChoice(it.label, it.label) },
            editable,
            Modifier.fillMaxWidth(),
        ) { label ->
            pairs.firstOrNull { it.label == label }?.let { value.value = value.value.copy(premiseId = it.premiseId, deviceId = it.deviceId) }
        }
        if (chosen != null && chosen != state.preferredPremiseDevice) {
            TextButton({ PreferredPremiseDeviceRef(vm)(chosen) }) { Text("Privzeto na tem telefonu") }
        }
    }
}
