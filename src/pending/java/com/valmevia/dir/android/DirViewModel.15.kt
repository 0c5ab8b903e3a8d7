package com.valmevia.dir.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Request body for creating a pass. kind carries the raw string of AccessPassKind, and accessPass
 * holds the same values in full object form.
 */
data class AccessPassPayload(
    val kind: String,
    val title: String,
    val notes: String? = null,
    val licensePlate: String? = null,
    val includedMinutes: Int,
    val extraHourCents: Long,
    val accessPass: AccessPass,
)

class DirViewModel(application: Application) : AndroidViewModel(application) {
    private val api = DirApi(application, viewModelScope)

    fun prepareInvoiceEmail(invoice: Invoice, ready: (InvoiceEmailPreview) -> Unit) = viewModelScope.launch {
        // Email preview needs the backend; standalone mode does nothing.
        if (state.mode == OperatingMode.Standalone) return@launch
        // The old error is cleared before the request so a stale message does not stay next to the
        // new result.
        state = state.copy(isLoading = true, error = null)
        try {
            val preview = api.invoiceEmailPreview(invoice.id, invoice.locale)
            // Loading is cleared before the callback, so the preview is shown with the spinner
            // already off.
            state = state.copy(isLoading = false)
            ready(preview)
        } catch (error: Exception) {
            fail(error)
        }
    }

    fun sendInvoiceEmail(invoice: Invoice) = viewModelScope.launch {
        if (state.mode == OperatingMode.Standalone) return@launch
        state = state.copy(isLoading = true, error = null)
        try {
            val message = api.emailInvoice(invoice.id, invoice.locale)
            state = state.copy(isLoading = false, message = message)
        } catch (error: Exception) {
            fail(error)
        }
    }

    fun createInvoiceShare(invoice: Invoice, ready: (InvoiceShare) -> Unit) = viewModelScope.launch {
        if (state.mode == OperatingMode.Standalone) {
            // Standalone mode only reports an error and leaves isLoading alone, because no request
            // is started.
            state = state.copy(error = "QR-prenos potrebuje povezan profil. Samostojni PDF lahko pošljete kot priponko.")
            return@launch
        }
        state = state.copy(isLoading = true, error = null)
        try {
            val share = invoiceShare(invoice)
            state = state.copy(isLoading = false, message = "Povezava velja, dokler portal dovoljuje deljenje dokumenta.")
            ready(share)
        } catch (error: Exception) {
            fail(error)
        }
    }

    fun createAccessPass(
        invoice: Invoice,
        kind: AccessPassKind,
        title: String,
        licensePlate: String,
        includedMinutes: Int,
        extraHourCents: Long,
        ready: (AccessPass) -> Unit,
    ) = viewModelScope.launch {
        state = state.copy(isLoading = true, error = null, message = null)
        try {
            val created = if (state.mode == OperatingMode.Standalone) {
                // Standalone passes get id 0, invoice id 0 and a random token prefixed with
                // "standalone-", so they cannot collide with each other.
                val pass = AccessPass(
                    id = 0,
                    invoiceId = 0,
                    invoiceNumber = invoice.number,
                    customerName = invoice.customerName,
                    kind = kind,
                    title = title,
                    licensePlate = licensePlate,
                    includedMinutes = includedMinutes,
                    extraHourCents = extraHourCents,
                    qrToken = "standalone-${UUID.randomUUID()}",
                    state = AccessPassState.New,
                    issuedAtEpoch = epochSecondsNow(),
                    lastActionAtEpoch = 0,
                )
                // Links the pass to the last account whose customer name matches the invoice
                // exactly; with no match, accounts stay unchanged.
                val account = state.customerAccounts.findLast { it.customerName == invoice.customerName }
                if (account != null) {
                    state = state.copy(
                        customerAccounts = state.customerAccounts.map { row ->
                            if (row.id == account.id) row.copy(accessPassId = pass.id) else row
                        },
                    )
                }
                pass
            } else {
                // The backend receives an empty token and zero timestamps and fills in id, token
                // and issue time itself.
                api.createAccessPass(
                    AccessPassPayload(kind.raw, title, null, licensePlate, includedMinutes, extraHourCents, AccessPass(0, invoice.id, invoice.number, invoice.customerName, kind, title, licensePlate, includedMinutes, extraHourCents, "", AccessPassState.New, 0, 0)),
                )
            }
            state = state.copy(isLoading = false, message = "QR prepustnica je pripravljena.")
            ready(created)
        } catch (error: Exception) {
            fail(error)
        }
    }

    fun findAccessPass(value: String, ready: (AccessPass) -> Unit) = viewModelScope.launch {
        // Trimmed so whitespace around a pasted or scanned value does not break the exact match.
        val token = value.trim()
        state = state.copy(isLoading = true, error = null, message = null)
        try {
            val pass = if (state.mode == OperatingMode.Standalone) {
                // The scanned value may be the numeric pass id or the QR token, so both are
                // checked.
                state.accessPasses.firstOrNull { it.id.toString() == token || it.qrToken == token }
                    ?: throw IllegalArgumentException("Prepustnica ne obstaja.")
            } else {
                api.inspectQr(token).accessPass
            }
            state = state.copy(isLoading = false)
            ready(pass)
        } catch (error: Exception) {
            // Errors are shown here instead of going through fail; the fixed text is used when the
            // exception has no message.
            state = state.copy(isLoading = false, error = error.message ?: "QR ne obstaja.")
        }
    }

    fun inspectQr(value: String, ready: (AccessPass, QrInspection) -> Unit) = viewModelScope.launch {
        val token = value.trim()
        state = state.copy(isLoading = true, error = null, message = null)
        try {
            if (state.mode == OperatingMode.Standalone) {
                val pass = state.accessPasses.firstOrNull { it.id.toString() == token || it.qrToken == token }
                    ?: throw IllegalArgumentException("Prepustnica ne obstaja.")
                val extra = pass.extraDueCents(epochSecondsNow())
                val invoiceId = pass.invoiceId
                val invoice = if (invoiceId == 0L) null else state.invoices.firstOrNull { it.id == invoiceId }
                // A payment endpoint is offered only when the pass is active, extra time is owed,
                // the invoice is found and is neither paid nor cancelled. An invoice id of 0 means
                // a standalone pass with no invoice, so it can never be paid here.
                val canPay = pass.active && extra > 0 && invoice != null && invoice.status != "Plačan" && invoice.status != "Preklican"
                val inspection = QrInspection(
                    qrToken = pass.qrToken,
                    passId = pass.id,
                    found = true,
                    active = pass.active,
                    passState = pass.state,
                    extraDueCents = extra,
                    paymentEndpoint = if (canPay && invoice != null) "/api/invoices/${invoice.id}/pay" else null,
                )
                state = state.copy(isLoading = false)
                ready(pass, inspection)
            } else {
                val response = api.inspectQr(token)
                ready(response.accessPass, QrInspection(response.qrToken, response.passId, response.found, response.active, response.passState, response.extraDueCents, response.paymentEndpoint))
                state = state.copy(isLoading = false)
            }
        } catch (error: Exception) {
            // Same as the lookup above: an exception without a message falls back to the fixed
            // text.
            state = state.copy(isLoading = false, error = error.message ?: "QR ne vrne prepustnice.")
        }
    }

    /**
     * Admission is allowed only from New, so a pass cannot be used twice.
     */
    fun admitAccessPass(pass: AccessPass, ready: (AccessPass) -> Unit = {}) = updateAccessPass(pass, ready) { current, now ->
        require(current.state == AccessPassState.New) { "Prepustnica je že uporabljena (${current.state.label})." }
        current.copy(state = AccessPassState.Inside, admittedAtEpoch = now)
    }

    /**
     * Temporary exits are only for event passes that are currently inside.
     */
    fun startAccessBreak(pass: AccessPass, ready: (AccessPass) -> Unit = {}) = updateAccessPass(pass, ready) { current, now ->
        require(current.kind == AccessPassKind.Event && current.state == AccessPassState.Inside) { "Začasni izhod trenutno ni dovoljen." }
        current.copy(state = AccessPassState.Break, breakStartedAtEpoch = now)
    }

    fun returnFromAccessBreak(pass: AccessPass, ready: (AccessPass) -> Unit = {}) = updateAccessPass(pass, ready) { current, now ->
        require(current.kind == AccessPassKind.Event && current.state == AccessPassState.Break) { "Prepustnica ni na začasnem izhodu." }
        // Each return counts as one re-entry, and the break start is reset to 0 so the next break
        // starts clean.
        current.copy(
            state = AccessPassState.Inside,
            breakStartedAtEpoch = 0,
            reentries = current.reentries + 1,
        )
    }

    fun finishAccessPass(pass: AccessPass, ready: (AccessPass) -> Unit = {}) = updateAccessPass(pass, ready) { current, now ->
        require(current.state == AccessPassState.Inside) { "Prepustnice v tem stanju ni mogoče zaključiti." }
        // Only parking passes can end owing money. Event passes always close, even after time has
        // run over.
        val nextState = if (current.kind == AccessPassKind.Parking && current.extraDueCents(now) > 0) {
            AccessPassState.PaymentDue
        } else {
            AccessPassState.Closed
        }
        current.copy(state = nextState, exitedAtEpoch = now)
    }
}
