package com.valmevia.dir.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DirViewModel(application: Application) : AndroidViewModel(application) {
    private val api = DirApi(application)

    fun fetchBankMail(): Job = viewModelScope.launch {
        // The loading flag serializes actions: a second call while one runs returns at once
        // without queuing.
        if (state.loading) return@launch
        val session = state.session ?: return@launch
        if ("bank.write" !in session.capabilities) return@launch
        state = state.copy(loading = true, error = null)
        try {
            val mail = api.fetchBankMail()
            // With no invoice selected this yields null and the copy clears the selection;
            // otherwise the invoice is reloaded after the mail action.
            val invoice = state.selectedInvoice?.let { api.invoice(it.id) }
            state = state.copy(
                selectedInvoice = invoice,
                message = mail
            )
            refreshOnline()
        } catch (error: Exception) {
            fail(error)
        }
    }

    fun finishProductionOrder(order: ProductionOrder): Job = viewModelScope.launch {
        if (state.loading) return@launch
        val session = state.session ?: return@launch
        if ("production.write" !in session.capabilities) return@launch
        state = state.copy(loading = true, error = null)
        try {
            state = state.copy(
                message = api.finishProductionOrder(order.id)
            )
            refreshOnline()
        } catch (error: Exception) {
            fail(error)
        }
    }

    fun cancelProductionOrder(order: ProductionOrder): Job = viewModelScope.launch {
        if (state.loading) return@launch
        val session = state.session ?: return@launch
        if ("production.write" !in session.capabilities) return@launch
        state = state.copy(loading = true, error = null)
        try {
            state = state.copy(
                message = api.cancelProductionOrder(order.id)
            )
            refreshOnline()
        } catch (error: Exception) {
            fail(error)
        }
    }

    fun consumeMessage() {
        // Clears both fields so a shown message or error is not delivered again.
        state = state.copy(message = null, error = null)
    }

    fun recoverPortalWrite(record: PortalWriteJournal.Record): Job = viewModelScope.launch {
        // Standalone mode has no portal to replay the write against, so recovery is skipped there.
        if (state.loading || state.mode == OperatingMode.Standalone) return@launch
        // Org id and email are captured before the network call so the later check can compare
        // against them.
        val recoveryOrgId = state.session?.org?.id
        val recoveryEmail = state.session?.email
        state = state.copy(loading = true, error = null)
        try {
            val text = api.recoverPortalWrite(record)
            // Drop the result if the session changed while the write was being recovered.
            if (state.session?.org?.id != recoveryOrgId ||
                state.session?.email != recoveryEmail) return@launch
            // A missing or non-positive id skips the invoice reload, so only a positive id that
            // matches the open invoice triggers a refetch.
            val entityId = long(record.payload, "id")
            val refreshedInvoice = if (record.endpoint == "invoice-admin.php" &&
                entityId > 0 && state.selectedInvoice?.id == entityId) {
                api.invoice(entityId)
            } else null
            state = state.copy(
                selectedInvoice = refreshedInvoice ?: state.selectedInvoice,
                message = text,
                portalReadbackGeneration = state.portalReadbackGeneration + 1
            )
            refreshOnline()
        } catch (error: Exception) {
            fail(error)
        }
    }

}
