package com.valmevia.dir.android

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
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
    private var auth = TokenStore(application)
    private val api = DirApi()
    private val preferences = application.getSharedPreferences("dir_android", Context.MODE_PRIVATE)
    var state by mutableStateOf(DirState())
        private set

    fun loadBankDetail(id: Long, ready: (BankDetail) -> Unit) = viewModelScope.launch {
        val context = state.api
        if (context == null) {
            fail(IllegalStateException("Ni povezane seje."))
            return@launch
        }
        state = state.copy(isLoading = true, error = null)
        try {
            // In Standalone mode the request goes through the sessions from availableCompanies()
            // rather than through the connected context itself.
            ready(api.bankDetail(id, if (state.mode == OperatingMode.Standalone) context.availableCompanies().sessions else context))
            state = state.copy(isLoading = false)
        } catch (error: Exception) {
            fail(error)
        }
    }

    fun setBankCategory(id: Long, category: String, ready: (BankDetail) -> Unit) = viewModelScope.launch {
        val capabilities = state.session?.capabilities ?: emptySet()
        // Without bank.write the call returns silently: no error is set and ready is never
        // invoked.
        if ("bank.write" !in capabilities) return@launch
        try {
            api.setBankCategory(id, category)
            // loadBankDetail and refresh start their own work, so the detail and list reloads are
            // not awaited here and their failures are reported by those calls, not this catch.
            loadBankDetail(id, ready)
            refresh()
        } catch (error: Exception) { fail(error) }
    }

    fun downloadBankEvidence(document: BankEvidence, ready: (ExportDocument) -> Unit) = viewModelScope.launch {
        val context = state.api
        if (context == null) {
            fail(IllegalStateException("Ni povezane seje."))
            return@launch
        }
        state = state.copy(isActionLoading = true, error = null)
        try {
            val bytes = api.downloadBankEvidence(document)
            // Status is set before ready runs, so a failure inside ready is reported through fail
            // after the success message.
            state = state.copy(isActionLoading = false, status = "Priloga ${document.fileName} je pripravljena.")
            ready(ExportDocument(document.fileName, document.contentType, bytes))
        } catch (error: Exception) {
            fail(error)
        }
    }

    // Reports need a portal connection and the export.read capability; returns the current company id.
    private fun reportCompany(): Long {
        check(
            state.mode != OperatingMode.Standalone &&
                "export.read" in (state.session?.capabilities ?: emptySet())
        ) {
            "Poročila zahtevajo povezavo s portalom in pravico export.read."
        }
        return checkNotNull(state.session).org.id
    }

    suspend fun businessReportOptions(): BusinessReportOptions {
        val organisation = reportCompany()
        val result = api.businessReportOptions(organisation)
        // The company is read again after the suspend call returns; if the user switched company
        // meanwhile, the result belongs to the old one and is rejected instead of being shown
        // under the new company.
        check(reportCompany() == organisation) { "Podjetje se je spremenilo. Ponovno odprite poročila." }
        return result
    }

    suspend fun businessReport(query: BusinessReportQuery): BusinessReportResult {
        val organisation = reportCompany()
        val result = api.businessReport(organisation, query)
        check(reportCompany() == organisation) { "Podjetje se je spremenilo. Ponovno odprite poročila." }
        return result
    }

    suspend fun downloadBusinessReport(query: BusinessReportQuery, format: String): ExportDocument {
        val organisation = reportCompany()
        val result = api.downloadBusinessReport(organisation, query, format)
        check(reportCompany() == organisation) { "Podjetje se je spremenilo. Ponovno odprite poročila." }
        return result
    }

    fun downloadExport(
        format: ExportFormat, from: String, to: String,
        filters: ReportFilters = ReportFilters(), after: (ExportDocument) -> Unit,
    ) = viewModelScope.launch {
        if ("export.read" !in (state.session?.capabilities ?: emptySet())) {
            return@launch
        }
        // Captured before the request so the result can be matched to the company that was active
        // when the export started.
        val organisation = state.session?.org?.id
        state = state.copy(isActionLoading = true, error = null)
        try {
            val document = api.downloadExport(format, from.trim(), to.trim(), filters)
            // A company switch during the download discards the file rather than handing it to the
            // caller under the wrong company.
            check(state.session?.org?.id == organisation) { "Podjetje se je spremenilo. Ponovite izvoz v iz" + "branem podjetju." }
            state = state.copy(
                isActionLoading = false,
                status = "Izvoz ${format.label} je pripravljen.",
            )
            after(document)
        } catch (error: Exception) { fail(error) }
    }

    fun saveDeviceLabel(value: String) {
        // With no session the label is stored under organisation key 0, so it is shared by every
        // use without a session.
        val organisationKey = state.session?.org?.id ?: 0L
        // apply() writes asynchronously; state is updated right away without waiting for the
        // write.
        preferences.edit().putString(devicePreferenceKey(organisationKey), value.trim().uppercase()).apply()
        state = state.copy(deviceLabel = value.trim().uppercase(), status = "Oznaka naprave je shranjena lokalno.")
    }

    fun saveInvoiceSettings(value: InvoiceSettings) = viewModelScope.launch {
        // Connected modes reject the change with an error, because there the issuer settings come
        // from the portal.
        if (state.mode != OperatingMode.Standalone) {
            state = state.copy(error = "V povezanem načinu nastavitve izdajatelja urejate v portalu dIR 365.")
            return@launch
        }
        try {
            // The settings are written off the main thread; state changes only after the write
            // finishes, so a failed write leaves the saved settings and draft untouched.
            withContext(Dispatchers.IO) { saveInvoiceSettingsInBackground(this@DirViewModel, value) }
            state = state.copy(
                status = "Nastavitve računov so shranjene na telefonu.", sellerVatRegistered = value.sellerVatRegistered,
                savedInvoiceSettings = value, invoiceSettingsDraft = value,
                localDataSummary = state.localDataSummary.copy(
                    hasInvoiceSettings = true),
            )
        } catch (error: Exception) { fail(error) }
    }
}
