/*
 * The Banka page: balances and reconciliation counts from state.bank, the bank mail and automatic
 * reconciliation actions (bank.write), the filter row (BankScreenFilterItem) over the latest
 * transactions, and the detail of an opened transaction with its review group
 * (BankCategoryPicker), allocations (BankAllocationContent) and evidence files. A supplier-invoice
 * allocation opens that document in Prejeti računi on this page, with a way back.
 */
package com.valmevia.dir.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Review groups of a transaction; "__all" is the filter's "every group" and is never set. */
internal val bankCategories = linkedMapOf(
    "__all" to "Vse skupine",
    "income" to "Prilivi kupcev",
    "supplier" to "Plačila dobaviteljem",
    "payroll" to "Plače",
    "tax" to "Davki in prispevki",
    "fees" to "Bančni stroški",
    "transfer" to "Prenos med računi",
    "other" to "Drugo",
)

@Composable
fun BankScreen(state: DirState, vm: DirViewModel, modifier: Modifier) {
    val context = LocalContext.current
    val reviewOnly = rememberSaveable { mutableStateOf(false) }
    val category = rememberSaveable { mutableStateOf("__all") }
    val detail = remember { mutableStateOf<BankDetail?>(null) }
    val supplierInvoice = rememberSaveable { mutableStateOf<String?>(null) }
    supplierInvoice.value?.let { id ->
        Column(modifier) {
            TextButton({ supplierInvoice.value = null }) { Text("Nazaj na transakcijo") }
            key(id) { ReceivedScreen(state, Modifier.weight(1f), id) }
        }
        return
    }
    val writable = "bank.write" in state.session?.capabilities.orEmpty()
    val filter = remember(reviewOnly, category) { BankScreenFilterItem(reviewOnly, bankCategories, category) }
    val transactions = state.bank?.transactions.orEmpty().filter {
        (!reviewOnly.value || !it.reconciliationState.startsWith("MATCHED")) &&
            (category.value == "__all" || it.category == category.value)
    }
    LazyColumn(modifier, contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val bank = state.bank
        if (bank == null) item { Text("Stanja banke še niso prebrana.") }
        bank?.balances?.forEach { balance ->
            item {
                Text(
                    "${balance.currency}: stanje ${formatReportMoney(balance.currentCents, balance.currency)} · " +
                        "razpoložljivo ${formatReportMoney(balance.availableCents, balance.currency)}",
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
        bank?.metrics?.let { m ->
            item { Text("Za pregled ${m.needsAttention} · predlogi ${m.suggested} · v obdelavi ${m.pending} · danes ${m.transactionsToday}") }
        }
        if (writable) item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(FetchBankMailAction(vm), enabled = !state.loading) { Text("Prevzemi bančno pošto") }
                OutlinedButton(RunBankReconciliationAction(vm), enabled = !state.loading) { Text("Samodejno poveži") }
            }
        }
        detail.value?.let { selected ->
            item { Text(bankTransactionText(selected.transaction), style = MaterialTheme.typography.titleSmall) }
            item { Column { with(BankCategoryPicker(writable, bankCategories, selected, vm, detail)) { Content() } } }
            val allocations = BankAllocationContent(selected.allocations, detail, vm, state, supplierInvoice)
            items(selected.allocations.size) { with(allocations) { Content(it) } }
            items(selected.documents.size) { BankEvidenceItemContent(selected.documents, it, vm, context) }
            item { OutlinedButton({ detail.value = null }) { Text("Zapri podrobnosti") } }
        }
        item { Column(verticalArrangement = Arrangement.spacedBy(4.dp)) { filter.invoke(this@item) } }
        if (bank != null && transactions.isEmpty()) item { Text("Ni transakcij za ta izbor.") }
        items(transactions, key = { it.id }) { tx ->
            ElevatedCard(onClick = BankDetailLoader(vm, tx, detail), modifier = Modifier.fillMaxWidth()) {
                Text(bankTransactionText(tx), Modifier.padding(12.dp))
            }
        }
    }
}

private fun bankTransactionText(tx: BankTransaction): String =
    "${tx.bookedAt} · ${IntakeContract.directionLabel(tx.direction)} · ${formatReportMoney(tx.amountCents, tx.currency)} · " +
        "${tx.counterpartyName}\n${listOf(tx.reference, tx.description).filter(String::isNotBlank).joinToString(" · ")}\n" +
        bankReconciliationText(tx) + (bankCategories[tx.category]?.let { " · $it" } ?: "")

/** A transaction's reconciliation state in the words Banka shows (Izpiski shows the same). */
internal fun bankReconciliationText(tx: BankTransaction): String = when {
    tx.reconciliationState.startsWith("MATCHED") -> "Povezano"
    tx.reconciliationState == "PARTIALLY_MATCHED" -> "Delno povezano · odprto ${formatReportMoney(tx.remainingCents, tx.currency)}"
    else -> "Nepovezano"
}

/** Opens the allocated issued invoice in the invoice editor. */
internal class BankAllocationClick(
    private val vm: DirViewModel,
    private val allocation: BankAllocation,
    private val detail: MutableState<BankDetail?>,
) : () -> Unit {
    override fun invoke() {
        vm.openInvoice(allocation.invoiceId)
    }
}

/** Opens the allocated supplier invoice (its public id) in Prejeti računi; the detail stays for the way back. */
internal class BankSupplierInvoiceClick(
    private val allocation: BankAllocation,
    private val detail: MutableState<BankDetail?>,
    private val supplierInvoiceId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        supplierInvoiceId.value = allocation.targetId
    }
}

@Composable
internal fun BankAllocationLabel(allocation: BankAllocation) = Text("${allocation.label} · ${eur(allocation.cents)}")

@Composable
internal fun BankSupplierInvoiceLabel(allocation: BankAllocation) =
    Text("Prejeti račun ${allocation.label} · ${eur(allocation.cents)}")

@Composable
internal fun BankCategoryButtonLabel(categories: Map<String, String>, selected: BankDetail) =
    Text(categories[selected.transaction.category] ?: "Skupina za pregled")

/** Downloads the evidence file and offers it to other apps. */
internal fun bankEvidenceClick(vm: DirViewModel, evidence: BankEvidence, context: Context) {
    vm.downloadBankEvidence(evidence) { shareExport(context, it) }
}

@Composable
internal fun BankEvidenceButtonLabel(evidence: BankEvidence) = Text("Priloga: ${evidence.filename}")
