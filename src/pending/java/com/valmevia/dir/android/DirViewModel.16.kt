package com.valmevia.dir.android

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DirViewModel(application: Application) : AndroidViewModel(application) {

    private val api = DirApi(createAppOkHttpClient())
    private val offline = OfflineStore(application)
    var state by mutableStateOf(DirState())
        internal set

    fun recordParkingPayment(pass: AccessPass, ready: (AccessPass) -> Unit): Job = viewModelScope.launch {
        // Only standalone mode may record a payment locally. Online modes need a server payment
        // session, so this stops with an error and never shows a local payment as confirmed.
        if (state.mode != OperatingMode.Standalone) {
            state = state.copy(error = "Spletno oziroma povezano doplačilo potrebuje strežniško plačilno sejo. Lokalnega plačila ne bom prikazal kot potrjeno na portalu.")
            return@launch
        }
        state = state.copy(loading = true, error = null)
        try {
            // Persisting runs on the IO dispatcher. The saved pass carries the surcharge invoice
            // number used in the message.
            val saved = withContext(Dispatchers.IO) { saveParkingPayment(pass) }
            refreshStandalone()
            state = state.copy(
                loading = false,
                message = "Doplačilo je evidentirano z računom ${saved.surchargeInvoiceNumber}; izhod je dovoljen.",
            )
            // The callback runs only after saving and refreshing succeed. Any exception goes to
            // fail instead.
            ready(saved)
        } catch (error: Exception) {
            fail(error)
        }
    }

    private fun updateAccessPass(
        pass: AccessPass,
        ready: (AccessPass) -> Unit,
        update: (AccessPass, kotlin.Long) -> AccessPass,
    ): Job = viewModelScope.launch {
        state = state.copy(loading = true, error = null)
        try {
            val updated = withContext(Dispatchers.IO) { saveAccessPass(pass, update) }
            refreshAccessPasses()
            state = state.copy(loading = false, message = "Prepustnica: ${updated.state.label}.")
            ready(updated)
        } catch (error: Exception) {
            fail(error)
        }
    }

    internal suspend fun refreshAccessPasses() {
        // Without a session, the filter uses organisation id 0.
        val organisationId = state.session?.org?.id ?: 0L
        val current = state
        val passes = withContext(Dispatchers.IO) {
            offline.accessPasses().filter { it.organisationId == organisationId }
        }
        state = current.copy(accessPasses = passes)
    }

    fun runBankReconciliation(): Job = viewModelScope.launch {
        // This silently does nothing while another operation is loading, or when the session lacks
        // the "bank.write" capability.
        if (state.loading || !(state.session?.capabilities ?: emptySet()).contains("bank.write")) return@launch
        state = state.copy(loading = true, error = null)
        try {
            val message = api.runBankReconciliation()
            // Reconciliation can change the selected invoice, so it is fetched again. It stays
            // null when nothing is selected.
            val selectedInvoice = state.selectedInvoice?.let { api.invoice(it.id) }
            state = state.copy(message = message, selectedInvoice = selectedInvoice)
            refreshOnline()
        } catch (error: Exception) {
            fail(error)
        }
    }

}
