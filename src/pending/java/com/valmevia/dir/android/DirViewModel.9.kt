package com.valmevia.dir.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DirViewModel(application: Application) : AndroidViewModel(application) {
    private val app get() = getApplication<DirApplication>()
    private var receiptBusy = false
    private val api = DirApi(app.store)
    private val receiptStore = ManualReceiptStore(app)

    // Resends a stored manual receipt that the portal reported as absent.
    fun retryManualReceipt(): Job = viewModelScope.launch {
        // receiptBusy stays set across the whole request, so loading alone cannot block a second
        // retry; finally always resets it, even on failure.
        if (state.loading || receiptBusy || state.mode == OperatingMode.Standalone) return@launch
        val receipt = receiptStore.load(state.session, state.market.countryCode) ?: return@launch
        if (!receipt.absentConfirmed) return@launch
        if (state.session?.capabilities?.contains("invoice.write") != true) return@launch
        receiptBusy = true
        state = state.copy(loading = true, error = null)
        try {
            // The absent flag is cleared and saved before sending, so a crash mid-request leaves
            // the receipt pending rather than marked absent, and a second retry needs a fresh
            // absent confirmation.
            val retry = receipt.copy(absentConfirmed = false)
            receiptStore.save(retry)
            state = state.copy(pendingReceipt = retry)
            val confirmed = api.addPayment(retry)
            // Checked after the network call because the session or market can change while
            // addPayment is suspended; the receipt is then kept in the store instead of being
            // cleared for the wrong account.
            if (!receipt.belongsTo(state.session, state.market.countryCode) || state.mode == OperatingMode.Standalone)
                throw IllegalStateException("Prijava ali podjetje se je spremenilo.")
            receiptStore.clear(retry)
            state = state.copy(loading = false,
                selectedInvoice = state.selectedInvoice?.takeIf { it.id == receipt.invoiceId }?.let { confirmed } ?: state.selectedInvoice,
                message = "Portal je potrdil prejem z isto oznako poskusa.", pendingReceipt = null)
            refresh()
        } catch (error: Exception) { fail(error) } finally { receiptBusy = false }
    }

    fun discardAbsentReceipt() { if (state.loading || receiptBusy || state.mode == OperatingMode.Standalone) return
        // Only receipts the portal confirmed absent are dropped; a pending unconfirmed one is left
        // untouched.
        receiptStore.load(state.session, state.market.countryCode)?.takeIf { it.absentConfirmed }?.let {
            receiptStore.clear(it)
            state = state.copy(message = "Neposlani oziroma nepotrjeni vnos je opuščen. Zgodovina portala ostaja nespremenjena.", pendingReceipt = null)
        }
    }

    fun checkInvoicePayments(invoice: Invoice): Job = viewModelScope.launch {
        if (state.loading || receiptBusy) return@launch
        // While a portal receipt is still pending, checking payments runs recovery first, so the
        // shown payments are never refreshed past an unconfirmed receipt.
        if (state.mode != OperatingMode.Standalone && state.pendingReceipt != null) { recoverManualReceipt(); return@launch }
        state = state.copy(loading = true, error = null)
        try {
            val current = if (state.mode == OperatingMode.Standalone) withContext(Dispatchers.IO) { currentInvoice(invoice) }
                else api.invoice(invoice.id)
            state = state.copy(loading = false, selectedInvoice = current?.withStornoLinks(state.invoices),
                message = if (state.mode == OperatingMode.Standalone) "Prikazana so plačila, zabeležena na tem telefonu." else "Plačila so osvežena s portala.")
            refresh()
        } catch (error: Exception) { fail(error) }
    }

    fun retryFiscal(invoice: Invoice): Job = viewModelScope.launch {
        if (state.loading || state.mode == OperatingMode.Standalone ||
            state.session?.capabilities?.contains("invoice.write") != true) return@launch
        state = state.copy(loading = true)
        try { state = state.copy(selectedInvoice = api.fiscalizeInvoice(invoice.id), message = "FURS odgovor je osvežen."); refresh() }
        catch (error: Exception) { fail(error) }
    }

    /**
     * No loading check here, so a delete can overlap a running request.
     */
    fun deleteInvoice(invoice: Invoice): Job = viewModelScope.launch {
        try {
            if (state.mode == OperatingMode.Standalone) withContext(Dispatchers.IO) { removeLocalInvoice(invoice) }
            else api.deleteInvoice(invoice.id)
            state = state.copy(selectedInvoice = null, message = "Osnutek je izbrisan.")
            refresh()
        } catch (error: Exception) { fail(error) }
    }

}
