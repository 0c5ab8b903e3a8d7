/*
 * Stand-ins for screens that the shell routes to but whose files are not in the build yet, so the
 * shell compiles and opens an empty page meanwhile. Each has the signature its caller uses; the
 * issue named beside it brings the real screen and deletes the stand-in here.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Issue 7 (invoices tab) replaces this one.
@Composable fun InvoiceEditor(state: DirState, invoice: Invoice, vm: DirViewModel) = Box(Modifier)

// Issue 9 (partners and catalogue) replaces these two.
@Composable fun PartnersScreen(state: DirState, onSave: (Partner, () -> Unit) -> Unit, onDelete: (Partner) -> Unit, modifier: Modifier) = Box(modifier)
@Composable fun CatalogueScreen(state: DirState, onSave: (CatalogueItem, () -> Unit) -> Unit, onDelete: (CatalogueItem) -> Unit, modifier: Modifier) = Box(modifier)

// Issue 11 (invoice scan, received) replaces these two; issue 12 (purchases) PurchaseScreen (PurchaseUi.kt).
@Composable fun InvoiceScanScreen(state: DirState, modifier: Modifier, onScanned: (String) -> Unit) = Box(modifier)
@Composable fun ReceivedScreen(state: DirState, modifier: Modifier, focus: String?) = Box(modifier)
@Composable fun PurchaseScreen(state: DirState, modifier: Modifier = Modifier) = Box(modifier)

// Issue 13 (bank, statements) replaces these two.
@Composable fun StatementsScreen(state: DirState, modifier: Modifier) = Box(modifier)
@Composable fun BankScreen(state: DirState, vm: DirViewModel, modifier: Modifier) = Box(modifier)

// Issue 14 (stock, stocktake, production, recipes) replaces these four (StocktakeUi.kt, ProductionEditorUi.kt).
@Composable fun StockScreen(state: DirState, modifier: Modifier, onInventory: () -> Unit) = Box(modifier)
@Composable fun StocktakeScreen(state: DirState, modifier: Modifier = Modifier) = Box(modifier)
@Composable fun ProductionScreen(state: DirState, vm: DirViewModel, modifier: Modifier) = Box(modifier)
@Composable fun ProductionEditorScreen(state: DirState, model: DirViewModel, modifier: Modifier = Modifier) = Box(modifier)

// Issue 15 (reports and exports) replaces these two (BusinessReportsUi.kt).
@Composable fun BusinessReportsScreen(state: DirState, vm: DirViewModel, modifier: Modifier = Modifier) = Box(modifier)
@Composable fun ExportsScreen(state: DirState, vm: DirViewModel, modifier: Modifier) = Box(modifier)

// Issue 10 (Več pages) replaces this one. Until then the settings page holds only the account
// card, with its password-change dialog (issue 6).
@Composable
fun SettingsScreen(state: DirState, vm: DirViewModel, modifier: Modifier) {
    val showPasswordChange = rememberSaveable { mutableStateOf(false) }
    val session = state.session ?: return Box(modifier)
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp)) { item { ElevatedCardItem(session, vm, showPasswordChange)(this) } }
    if (showPasswordChange.value) PasswordChangeDialog(state.loading, vm::changePassword) { showPasswordChange.value = false }
}

// Issue 16 (device workspaces) replaces these two (WorkspaceUi.kt, WorkspaceRow.kt); until then the
// row holds the refresh and the company switch without the workspace switcher.
@Composable fun DeviceWorkspaceShell(state: DirState, vm: DirViewModel) = Box(Modifier)
@Composable
fun WorkspaceRow(state: DirState, model: DirViewModel) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("dIR", fontWeight = FontWeight.Bold)
        IconButton(model::refresh) { Icon(Icons.Default.Refresh, "Osveži") }
        state.session?.let { OrganisationSwitcher(session = it, onSelect = { id -> model.switchOrg(id) }, compact = true) }
    }
}

// Issue 8 (issued invoice) replaces this stand-in of IssuedSummaryContent with the real one
// (IssuedSummaryContent.kt). Until then an issued document shows its number, total and status, the
// PDF language, and the PDF open, send and save actions, as the real summary does.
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
