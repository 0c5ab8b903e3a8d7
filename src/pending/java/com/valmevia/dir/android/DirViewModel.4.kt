package com.valmevia.dir.android

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DirViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var api: DirApi
    private lateinit var preferences: SharedPreferences
    private var detailGeneration = 0L

    fun openInvoice(id: Long) = viewModelScope.launch {
        // Each call bumps the counter so a slower earlier load cannot overwrite the detail the
        // user opened last; closeInvoice bumps it too.
        val generation = ++detailGeneration
        // Captured before the suspend point so a session switch to another organization during the
        // load can be detected afterwards.
        val organizationId = state.session?.org?.id
        state = state.copy(loading = true, error = null)
        try {
            val invoice =
                if (state.mode == OperatingMode.Standalone) {
                    withContext(Dispatchers.IO) { state.localDatabase.invoice(id) }
                } else {
                    api.invoice(id)
                }
            // Drop results for a detail that was replaced or an organization that changed meanwhile.
            if (generation == detailGeneration && organizationId == state.session?.org?.id) {
                state = state.copy(loading = false, selectedInvoice = invoice?.withStornoLinks(state.invoices))
            }
        } catch (e: Exception) {
            // Errors from a stale request are swallowed as well, so they never replace the state
            // of a newer detail or organization.
            if (generation == detailGeneration && organizationId == state.session?.org?.id) {
                fail(e)
            }
        }
    }

    fun newInvoice() {
        val settings = state.invoiceSettings
        val today = LocalDate.now()
        val blank =
            Invoice(
                issueDate = today.toString(),
                deliveryDate = today.toString(),
                dueDate = today.plusDays(settings.invoiceDefaultDueDays).toString(),
                notePre = settings.invoiceIntroNote,
                notePost = settings.invoiceFooterNote,
                premiseId = state.preferredPremiseDevice?.premiseId.orEmpty(),
                deviceId = state.preferredPremiseDevice?.deviceId.orEmpty(),
                items = listOf(InvoiceLine(vatRateBps = if (settings.sellerVatRegistered) settings.invoiceDefaultVatBps else 0)),
            )
        state = state.copy(selectedInvoice = blank)
    }

    fun newWorkspaceInvoice(
        recipientName: String,
        description: String,
        amountCents: Long,
    ) {
        val settings = state.invoiceSettings
        val today = LocalDate.now()
        val blank =
            Invoice(
                issueDate = today.toString(),
                dueDate = today.plusDays(settings.invoiceDefaultDueDays).toString(),
                buyerName = recipientName.trim(),
                notePre = settings.invoiceIntroNote,
                notePost = settings.invoiceFooterNote,
                premiseId = state.preferredPremiseDevice?.premiseId.orEmpty(),
                deviceId = state.preferredPremiseDevice?.deviceId.orEmpty(),
                items =
                    listOf(
                        InvoiceLine(
                            description = description.trim(),
                            unit = "storitev",
                            quantityMilli = amountCents.coerceAtLeast(0),
                            vatRateBps = if (settings.sellerVatRegistered) settings.invoiceDefaultVatBps else 0,
                        ),
                    ),
            )
        state = state.copy(selectedInvoice = blank)
    }

    fun newWorkspaceOrder(
        recipientName: String,
        intro: String,
        note: String,
        paymentMethod: String,
        lines: List<InvoiceLine>,
    ) {
        // An order needs at least one line, so an empty list only sets an error and leaves the
        // current selection in place.
        if (lines.isEmpty()) {
            state = state.copy(error = "Naročilo nima postavk.")
            return
        }
        val settings = state.invoiceSettings
        val today = LocalDate.now()
        val blank =
            Invoice(
                issueDate = today.toString(),
                deliveryDate = today.toString(),
                dueDate = today.plusDays(settings.invoiceDefaultDueDays).toString(),
                buyerName = recipientName.trim(),
                paymentMethod = paymentMethod,
                notePre = intro.trim(),
                notePost = note.trim(),
                premiseId = state.preferredPremiseDevice?.premiseId.orEmpty(),
                deviceId = state.preferredPremiseDevice?.deviceId.orEmpty(),
                items = lines,
            )
        state = state.copy(selectedInvoice = blank)
    }

    fun closeInvoice() {
        // Invalidates any openInvoice still in flight, so its result cannot reopen the detail
        // after it was closed.
        detailGeneration += 1
        state = state.copy(selectedInvoice = null)
    }

    fun duplicateInvoice(invoice: Invoice) = viewModelScope.launch {
        // Ignores the tap while any load is running, so repeated taps do not start several
        // duplicates.
        if (state.loading) return@launch
        state = state.copy(loading = true, error = null)
        try {
            val copy =
                if (state.mode == OperatingMode.Standalone) {
                    // Local copy as a fresh draft: issuance, fiscal and storno data are cleared.
                    val today = LocalDate.now().toString()
                    invoice.copy(
                        id = 0,
                        number = "",
                        businessStatus = "draft",
                        issueDate = today,
                        deliveryDate = today,
                        issuedAt = "",
                        sentAt = "",
                        paidCents = 0,
                        zoiKey = "",
                        efiId = "",
                        jir = "",
                        fiscalizedAt = "",
                        fiscalResponse = null,
                        stornoOfId = 0,
                        stornoById = 0,
                        stornoOfNumber = "",
                        stornoLinks = emptyList(),
                        stornoReason = "",
                        fiscalStatus = "unknown",
                        fiscalError = "",
                        paymentStatus = "none",
                    )
                } else {
                    // In connected mode the copy comes back from the server, which decides which
                    // fields are reset.
                    api.duplicateInvoice(invoice.id)
                }
            state = state.copy(loading = false, selectedInvoice = copy)
        } catch (e: Exception) { fail(e) }
    }

    fun setPreferredPremiseDevice(pair: PremiseDevice) {
        // Without a session organization there is no key to store under, so the call does nothing.
        val currentOrg = state.session?.org ?: return
        // Only an issuable pair from the currently loaded list may be stored, so a stale or
        // foreign pair is rejected with an error.
        if (!pair.issuable || pair !in state.premiseDevices) {
            state = state.copy(error = "Ta poslovni prostor in naprava nista dovoljena za novo izdajo.")
            return
        }
        // Stored per organization and per device, so each organization keeps its own default on
        // this phone; apply writes asynchronously.
        preferences
            .edit()
            .putString(preferredPairKey(currentOrg.id) + "_premise", pair.premiseId)
            .putString(preferredPairKey(currentOrg.id) + "_device", pair.deviceId)
            .apply()
        state = state.copy(
            preferredPremiseDevice = pair,
            message = "Privzeta izbira na tem telefonu: ${pair.label}.",
        )
    }
}
