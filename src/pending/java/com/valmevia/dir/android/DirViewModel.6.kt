package com.valmevia.dir.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DirViewModel(application: Application) : AndroidViewModel(application) {
    private val api = DirApi(application)

    fun retryInvoiceStock(invoice: Invoice): Job = viewModelScope.launch {
        // Retry applies only to invoices whose stock posting is still pending, that are not
        // cancelled or reversed, and only when no other operation is loading.
        if (state.loading || invoice.stockPostingState != "pending" || invoice.isCancelled || invoice.hasStorno) return@launch
        state = state.copy(loading = true, error = null)
        try {
            val fresh = api.applyInvoiceStock(invoice.id)
            state = state.copy(loading = false, selectedInvoice = fresh, statusMessage = "Zaloga je knjižena.")
            refresh()
        } catch (error: Exception) {
            fail(error)
        }
    }

    fun issueInvoice(invoice: Invoice, payment: IssuePayment?, after: ((Invoice) -> Unit)? = null): Job = viewModelScope.launch {
        if (state.loading || !invoice.isDraft) return@launch
        // Outside standalone mode, a failed load of the invoice defaults blocks issuing.
        if (state.mode != OperatingMode.Standalone && state.moduleErrors.containsKey("Privzete nastavitve računa")) {
            state = state.copy(error = "Pred izdajo ponovno naložite privzete podatke računa.")
            return@launch
        }
        // Validation runs before loading is set, so bad input fails without a round trip.
        try {
            InvoiceInput.validate(invoice)
            payment?.validate()
        } catch (error: Exception) {
            fail(error)
            return@launch
        }
        if (state.mode == OperatingMode.CashRegister && !state.cashRegisterReady) {
            state = state.copy(error = "Ta blagajna še ni registrirana na strežniku. Izdaja je varnostno blokirana; osnutek lahko shranite.")
            return@launch
        }
        // The device check is skipped when no premise devices are loaded. Otherwise the invoice's
        // premise and device must match an issuable entry.
        if (state.mode != OperatingMode.Standalone && state.premiseDevices.isNotEmpty() && state.premiseDevices.none {
                it.issuable && it.premiseId == invoice.premiseId && it.deviceId == invoice.deviceId
            }) {
            state = state.copy(error = "Izberite veljaven poslovni prostor in napravo, preden izdate račun.")
            return@launch
        }
        state = state.copy(loading = true, error = null)
        val translations = state.invoiceSettings
        try {
            // An id of zero or below means the draft has never been saved, so it cannot be issued
            // yet.
            if (invoice.id <= 0) throw IllegalArgumentException("Pred izdajo najprej shranite osnutek in odprite predogled.")
            // Standalone mode issues the invoice locally, off the main thread. Other modes ask the
            // server to issue it.
            val issued = if (state.mode == OperatingMode.Standalone) withContext(Dispatchers.IO) { issueStandalone(invoice, translations, payment) } else try {
                api.issueInvoice(invoice.id, payment)
            } catch (error: ApiException) {
                // On a lost connection or server error the invoice may still have been issued, so re-read it
                if (error.status == 0 || error.status >= 500) runCatching { api.invoice(invoice.id) }.getOrNull()?.takeIf { !it.isDraft } ?: throw error else throw error
            }
            // Auto-print runs only when enabled and the paper is not A4. A print failure does not
            // undo the issue; it is only reported in the status message.
            val autoPrintThermal = state.outputSettings.autoPrintAfterIssue && state.outputSettings.paper != "A4"
            val printError = if (autoPrintThermal) runCatching { printInvoiceNow(issued) }.exceptionOrNull() else null
            // The issued invoice goes to the front of the list, replacing any older copy with the
            // same id.
            state = state.copy(
                loading = false,
                invoices = listOf(issued) + state.invoices.filter { it.id != issued.id },
                selectedInvoice = issued,
                statusMessage = if (printError == null) "Dokument ${issued.number} je izdan." else "Dokument ${issued.number} je izdan, tisk pa ni uspel: ${printError.message.orEmpty()}"
            )
            // The callback runs only after a successful issue.
            after?.invoke(issued)
        } catch (error: Exception) {
            fail(error)
        }
    }
}
