package com.valmevia.dir.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DirViewModel(
    application: Application,
    private val api: DirApi,
    private val receiptStore: ManualReceiptStore,
) : AndroidViewModel(application) {
    private var receiptBusy = false

    fun addPayment(
        invoice: Invoice,
        amountCents: Long,
        paidOn: String,
        method: String,
        reference: String,
    ) = viewModelScope.launch {
        // The receiptBusy check also blocks a second tap while a receipt request runs.
        if (state.loading || receiptBusy) return@launch
        // This is set before the first suspension point, so a call launched right after this one
        // returns at the guard.
        receiptBusy = true
        // Mode and session are read once at the start. Standalone mode skips the permission and
        // portal checks.
        val validate = state.mode != OperatingMode.Standalone
        val session = state.session
        setState(state.copy(loading = true, error = null))
        try {
            if (validate) {
                require(session != null && "invoice.write" in session.capabilities) {
                    "Za vnos prejemov potrebujete pravico invoice.write."
                }
                require(state.invoiceDefaults.receiptsWritable) {
                    "Portal trenutno dovoljuje samo branje prejemov. Osvežite podatke pred vnosom."
                }
                // An earlier receipt that is still stored must be resolved first, so a retry can't
                // send a second payment for the same attempt.
                require(receiptStore.load(session, state.market.countryCode) == null) {
                    "Najprej preverite izid prejšnjega prejema. Nov poskus ni bil poslan."
                }
            }
            val source = if (state.mode == OperatingMode.Standalone) withContext(Dispatchers.IO) {
                latestInvoice(getApplication(), invoice)
            } else api.invoice(invoice.id)
            val current = source?.withStornoLinks(state.invoices)
            require(
                current != null && current.acceptsPayments &&
                    current.docType in setOf("invoice", "advance_invoice") &&
                    current.importedFrom != "cebelca"
            ) { "Računa ni mogoče označiti kot plačanega. Osvežite ga." }
            // A reversing document in the loaded list blocks payment, even when the fetched
            // invoice still accepts payments.
            require(state.invoices.none { it.reversesInvoiceId == current.id }) {
                "Račun ima storno in ne sprejema novih plačil."
            }
            // This rejects zero, negative amounts and overpayment. An invoice with no open amount
            // accepts nothing.
            require(amountCents in 1..current.openCents) {
                "Znesek plačila mora biti pozitiven in največ ${current.displayMoney(current.openCents)}."
            }
            val paid = if (state.mode == OperatingMode.Standalone) {
                withContext(Dispatchers.IO) {
                    updatedInvoice(getApplication(), current, amountCents, paidOn, method, reference)
                }
            } else {
                // The session was read before the invoice fetch suspended, so this stops the
                // receipt being built for another login or company.
                check(session == state.session) { "Prijava ali podjetje se je spremenilo." }
                val receipt = ManualReceipt(
                    session!!.org.id,
                    session.email,
                    state.market.countryCode,
                    current.id,
                    amountCents,
                    current.currency,
                    paidOn,
                    method,
                    reference.trim(),
                )
                // Stored before sending so an interrupted request can be checked later by recoverManualReceipt.
                receiptStore.save(receipt)
                // The receipt is shown as pending before sending, so it stays visible if the
                // request never returns.
                setState(state.copy(pendingManualReceipt = receipt))
                val response = api.addPayment(receipt)
                // The session or market may change while the request runs. If it did, the receipt
                // is not cleared and stays stored for recoverManualReceipt.
                check(receipt.belongsTo(state.session, state.market.countryCode) && state.mode != OperatingMode.Standalone) {
                    "Prijava ali podjetje se je spremenilo. Poskus ostaja shranjen."
                }
                receiptStore.clear(receipt)
                response
            }
            setState(
                state.copy(
                    selectedInvoice = paid,
                    message = "Plačilo ${paid.displayMoney(amountCents)} je zabeleženo.",
                    pendingManualReceipt = null,
                )
            )
            refresh()
        } catch (error: Exception) {
            fail(error)
        } finally {
            // This runs on success and on failure, so a failed attempt does not block later ones.
            receiptBusy = false
        }
    }

    fun recoverManualReceipt() = viewModelScope.launch {
        if (state.loading || receiptBusy || state.mode == OperatingMode.Standalone) return@launch
        // With no stored receipt for this session and market, the call returns without setting
        // receiptBusy or loading.
        val receipt = receiptStore.load(state.session, state.market.countryCode) ?: return@launch
        receiptBusy = true
        setState(state.copy(loading = true, error = null, pendingManualReceipt = receipt))
        try {
            val response = api.readPaymentRequest(receipt)
            check(receipt.belongsTo(state.session, state.market.countryCode) && state.mode != OperatingMode.Standalone) {
                "Prijava ali podjetje se je spremenilo."
            }
            // A receipt the portal has no record of is kept and marked uncertain.
            if (response.recorded) receiptStore.clear(receipt)
            else receiptStore.save(receipt.copy(uncertain = true))
            setState(
                state.copy(
                    loading = false,
                    selectedInvoice = response.invoice.takeIf { state.selectedInvoice?.id == receipt.invoiceId }
                        ?: state.selectedInvoice,
                    message = if (response.recorded) "Portal je potrdil shranjeni prejem. Plačilo ni bilo ponovno poslano."
                    else "Portal ni našel prejema s to oznako. Lahko izrecno ponovite isti poskus ali opustite vnos.",
                    pendingManualReceipt = if (response.recorded) null else receipt.copy(uncertain = true),
                )
            )
        } catch (error: Exception) {
            fail(error)
        } finally {
            receiptBusy = false
        }
    }
}
