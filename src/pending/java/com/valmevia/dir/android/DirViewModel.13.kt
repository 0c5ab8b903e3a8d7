package com.valmevia.dir.android

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DirViewModel(
    application: Application,
    private val api: DirApi,
    private val preferences: SharedPreferences
) : AndroidViewModel(application) {

    /**
     * Does nothing in standalone mode or without a session. Each capability is checked on its own,
     * so a user with only one of partner.write or item.write still copies that kind.
     */
    fun syncStandaloneMasterDataToPortal(): Job = viewModelScope.launch {
        val current = state
        if (current.mode == OperatingMode.Standalone || current.session == null) return@launch
        val capabilities = current.session.capabilities
        val canWritePartners = capabilities.contains("partner.write")
        val canWriteItems = capabilities.contains("item.write")
        if (!canWritePartners && !canWriteItems) {
            state = current.copy(error = "Za prenos strank ali cenika nimate pravic.")
            return@launch
        }
        // The current snapshot is copied here, so updates made to state elsewhere before this
        // point are overwritten.
        state = current.copy(busy = true, error = null)
        try {
            val (rawPartners, rawItems) = withContext(Dispatchers.IO) { loadStandaloneMasterData() }
            // Each created record is appended to these lists, so a later local duplicate of a
            // record copied in this run is matched and skipped.
            val remotePartners = state.partners.toMutableList()
            val remoteItems = state.catalogue.toMutableList()
            var copiedPartners = 0
            var copiedItems = 0
            var errors = 0
            // Records the portal already has are skipped; the others are sent as new ones.
            if (canWritePartners) {
                rawPartners.forEach { local ->
                    if (remotePartners.any { StandaloneTransferPolicy.samePartner(local, it) }) return@forEach
                    // A failure on one record only increases errors; the loop continues with the
                    // next record.
                    runCatching {
                        // Zeroing id, revision and updatedAt sends the partner as a new record
                        // rather than an update of a portal record.
                        api.savePartner(local.copy(id = 0, revision = 0, updatedAt = 0L))
                    }.onSuccess {
                        remotePartners += it
                        copiedPartners++
                    }.onFailure { errors++ }
                }
            }
            if (canWriteItems) {
                rawItems.forEach { local ->
                    if (remoteItems.any { StandaloneTransferPolicy.sameItem(local, it) }) return@forEach
                    runCatching {
                        api.saveCatalogueItem(local.copy(id = 0))
                    }.onSuccess {
                        remoteItems += it
                        copiedItems++
                    }.onFailure { errors++ }
                }
            }
            // The state is read again here because it may have changed while records were being
            // sent.
            val after = state
            val resultText = buildString {
                append("Preneseno na portal: $copiedPartners strank in $copiedItems postavk cenika.")
                if (errors > 0) append(" $errors zapisov ni bilo mogo\u010de prenesti.")
                if (rawPartners.isEmpty() && rawItems.isEmpty()) append(" Lokalni imenik in cenik sta prazna.")
                append(" Lokalni ra\u010duni ostajajo nespremenjeni na telefonu.")
            }
            // The portal data is reloaded only after busy is cleared and the summary is set.
            state = after.copy(busy = false, message = resultText)
            refreshOnline()
        } catch (error: Exception) {
            // busy is cleared before fail(error) runs, so the screen does not stay locked.
            state = state.copy(busy = false)
            fail(error)
        }
    }


    fun saveOutputSettings(value: OutputSettings) {
        // The keys are prefixed by operating mode, so each mode keeps its own output settings.
        val prefix = outputPreferencePrefix(state.mode)
        preferences.edit()
            .putString("${prefix}paper", value.paper)
            .putInt("${prefix}copies", value.copies)
            .putString("${prefix}thermal_layout", value.thermalLayout)
            .putBoolean("${prefix}auto_open", value.autoOpenAfterIssue)
            .apply()
        // These are two separate apply() calls. Both write the same preferences file, but not as a
        // single atomic edit.
        preferences.edit()
            .putString("${prefix}printer_address", value.printerAddress)
            .putString("${prefix}printer_name", value.printerName)
            .putBoolean("${prefix}auto_print", value.autoPrintAfterIssue)
            .apply()
        state = state.copy(
            outputSettings = value,
            message = "Nastavitve izpisa so shranjene za to napravo."
        )
    }

    fun printInvoice(invoice: Invoice, settings: OutputSettings = state.outputSettings): Job = viewModelScope.launch {
        state = state.copy(isLoading = true, error = null)
        try {
            printInvoiceNow(invoice, settings)
            state = state.copy(
                isLoading = false,
                message = "Ra\u010dun ${invoice.number} je poslan na ${settings.printerName.ifBlank { "Bluetooth tiskalnik" }}."
            )
        } catch (error: Exception) {
            fail(error)
        }
    }
}
