package com.valmevia.dir.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DirViewModel(application: Application) : AndroidViewModel(application) {
    private val api = DirApi()
    fun savePortalInvoiceSettings(value: InvoiceSettings) = viewModelScope.launch {
        // Ignored while another load or migration runs, or before settings exist, so two writes
        // never overlap.
        if (state.loading || state.migrationRunning || !state.settingsLoaded) return@launch
        // Company settings may only be changed on the portal in a non-standalone mode and with the
        // "settings.write" capability; a missing session counts as no permission.
        if (state.mode == OperatingMode.Standalone || state.session?.capabilities?.contains("settings.write") != true) {
            setState(state.copy(error = "Za spreminjanje nastavitev podjetja potrebujete administratorske pravice."))
            return@launch
        }
        setState(state.copy(loading = true, error = null))
        try {
            // Validation happens before the upload; local settings remain untouched.
            validateInvoiceSettings(value)
            val saved = api.saveSettings(value)
            // The portal's returned copy, not the submitted value, becomes the state, and VAT
            // status follows it.
            setState(state.copy(
                loading = false,
                vatRegistered = saved.sellerVatRegistered,
                message = "Nastavitve podjetja so shranjene na portalu.",
                invoiceSettings = saved
            ))
        } catch (error: Exception) {
            fail(error)
        }
    }
    /** Explicit migration: copies portal settings into the standalone local profile. */
    fun copyPortalSettingsToPhone() = viewModelScope.launch {
        // A blank seller name means portal settings were never loaded, so there is nothing worth
        // copying.
        if (state.mode == OperatingMode.Standalone || state.invoiceSettings.sellerName.isBlank()) return@launch
        val settings = state.invoiceSettings
        setState(state.copy(error = null, migrationRunning = true))
        try {
            // File work runs on the IO dispatcher to keep it off the main thread.
            withContext(Dispatchers.IO) { copySettingsLocally(settings) }
            setState(state.copy(
                migrationRunning = false,
                settings = settings,
                localDataSummary = state.localDataSummary.copy(hasLocalSettings = true),
                message = "Nastavitve portala so kopirane v samostojni profil na tem telefonu."
            ))
        } catch (error: Exception) {
            // The flag is cleared before fail() so a failed copy does not block later migrations.
            setState(state.copy(migrationRunning = false))
            fail(error)
        }
    }
    /** Explicit phone-to-portal upload of the standalone profile settings. */
    fun uploadPhoneSettingsToPortal() = viewModelScope.launch {
        if (state.loading || state.migrationRunning || !state.settingsLoaded) return@launch
        if (state.mode == OperatingMode.Standalone || state.session?.capabilities?.contains("settings.write") != true) {
            setState(state.copy(error = "Za prenos nastavitev na portal potrebujete administratorske pravice."))
            return@launch
        }
        // Local settings are read before the migration flag is set, so a blank profile is rejected
        // without touching that flag.
        val local = withContext(Dispatchers.IO) { readLocalSettings() }
        if (local.sellerName.isBlank()) {
            setState(state.copy(error = "Samostojni profil nima nastavljenega izdajatelja."))
            return@launch
        }
        setState(state.copy(error = null, migrationRunning = true))
        try {
            val saved = api.saveSettings(local)
            setState(state.copy(
                migrationRunning = false,
                vatRegistered = saved.sellerVatRegistered,
                invoiceSettings = saved,
                message = "Lokalne nastavitve so prenesene v izbrano podjetje na portalu."
            ))
        } catch (error: Exception) {
            // The flag is reset on failure too; otherwise uploads stay blocked by the guard above.
            setState(state.copy(migrationRunning = false))
            fail(error)
        }
    }
}
