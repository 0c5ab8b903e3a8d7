package com.valmevia.dir.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DirViewModel(application: Application) : AndroidViewModel(application) {
    private val api = DirApi(application)
    private var detailGeneration = 0L
    private var receiptBusy = false
    private var refreshGeneration = 0L

    fun requestPasswordReset(email: String) = viewModelScope.launch {
        // A request already running makes further taps do nothing instead of queueing a second
        // call.
        if (state.loading) return@launch
        if (email.isBlank()) {
            state = state.copy(error = "Vnesite e-naslov računa.")
            return@launch
        }
        state = state.copy(loading = true, error = null)
        try {
            state = state.copy(loading = false, message = api.requestPasswordReset(email.trim()))
        } catch (err: Exception) {
            fail(err)
        }
    }

    fun changePassword(oldPassword: String, newPassword: String, after: () -> Unit = {}) = viewModelScope.launch {
        if (state.loading) return@launch
        // The 10 to 1024 range is checked before any request; the message names only the minimum.
        if (newPassword.length !in 10..1024) {
            state = state.copy(error = "Novo geslo mora imeti vsaj 10 znakov.")
            return@launch
        }
        state = state.copy(loading = true, error = null)
        try {
            state = state.copy(loading = false, message = api.changePassword(oldPassword, newPassword))
            after()
        } catch (err: Exception) { fail(err) }
    }

    fun logout() = viewModelScope.launch {
        if (state.loading || receiptBusy) return@launch
        if (rejectActiveTaxiChange()) return@launch
        // Invalidate any refresh or detail load still in flight.
        refreshGeneration += 1
        detailGeneration += 1
        api.logout()
        state = state.copy(loading = false, session = null, locked = true, selectedInvoice = null)
    }

    fun switchOrg(id: Long) = viewModelScope.launch {
        if (state.loading || receiptBusy) return@launch
        val runtime = TaxiMeterRuntime.state.value
        // A switch is refused only when a trip is active, is bound to a portal job, and belongs to
        // a different company; switching to the same company stays allowed.
        if (runtime.stage in setOf(TaxiMeterStage.Tracking, TaxiMeterStage.Stopping) &&
            runtime.portalJobId > 0 &&
            id != runtime.portalOrgId
        ) {
            state = state.copy(error = "Pred menjavo podjetja najprej zaključite aktivno vožnjo in potrdite zaključek na portalu.")
            return@launch
        }
        // An open document blocks the switch unless the target is the current company.
        if (state.selectedInvoice != null && state.session?.org?.id != id) {
            state = state.copy(error = "Pred menjavo podjetja shranite ali zaprite odprti dokument.")
            return@launch
        }
        // Bumping both generations first makes any refresh or detail load started for the old
        // company stale before the session changes.
        refreshGeneration += 1
        detailGeneration += 1
        state = state.copy(loading = true)
        try {
            val session = requireNotNull(state.session)
            val next = api.switchOrg(id, session)
            // The company is bound before the new session is accepted, so the refresh that follows
            // runs against the new company.
            api.bindCompany(next.org.id)
            state = acceptedSession(next)
            refreshOnline()
        } catch (err: Exception) { fail(err) }
    }

    fun refresh() {
        if (state.mode == OperatingMode.Standalone) refreshStandalone() else viewModelScope.launch { refreshOnline() }
    }

    private fun rejectActiveTaxiChange(): Boolean {
        val runtime = TaxiMeterRuntime.state.value
        // Only a trip in Tracking or Stopping blocks the change; any other stage lets logout go
        // ahead.
        if (runtime.stage !in setOf(TaxiMeterStage.Tracking, TaxiMeterStage.Stopping)) return false
        state = state.copy(error = "Najprej zaključite aktivno vožnjo. Meritev ostaja shranjena.")
        return true
    }

    private fun refreshStandalone() = viewModelScope.launch {
        state = state.copy(loading = true)
        withContext(Dispatchers.IO) {
            StandaloneRepository.load(getApplication())
                .onSuccess { standalone ->
                    if (state.mode != OperatingMode.Standalone) return@onSuccess
                    state = state.copy(loading = false, standalone = standalone)
                }
                .onFailure { error ->
                    if (state.mode != OperatingMode.Cloud) fail(error as? Exception ?: RuntimeException(error))
                }
        }
    }

}
