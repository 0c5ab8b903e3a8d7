package com.valmevia.dir.android

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DirViewModel(
    application: Application,
    private val api: DirApi,
    private val preferences: SharedPreferences,
) : AndroidViewModel(application) {

    private fun fail(error: Exception) {
        // Cancellation is rethrown so coroutine cancellation propagates instead of being shown as
        // an error message.
        if (error is CancellationException) throw error
        // A "request_obsolete" error leaves state untouched, including the loading flag.
        if (error is ApiException && error.code == "request_obsolete") return
        // Any 401 replaces the server message with the session-expired text and sets
        // loginRequired; loginRequired is never cleared here once set.
        val unauthorized = error is ApiException && error.status == 401
        state = state.copy(
            loading = false,
            error = if (unauthorized) "Seja je potekla. Prijavite se znova." else error.message ?: "Neznana napaka.",
            loginRequired = state.loginRequired || unauthorized,
        )
    }

    /**
     * Each mode keeps its own keys under "output_<mode>_"; paper, copies and auto-open fall back
     * to the older unprefixed keys before their literal defaults.
     */
    private fun loadOutputSettings(mode: OperatingMode): OutputSettings {
        val prefix = outputPreferencePrefix(mode)
        val printerAddress = preferences.getString(prefix + "printer_address", "")
        val printerName = preferences.getString(prefix + "printer_name", "")
        return OutputSettings(
            paperSize = preferences.getString(prefix + "paper", preferences.getString("output_paper", "A4")).orEmpty().ifBlank { "A4" },
            thermalLayout = preferences.getString(prefix + "thermal_layout", "receipt").orEmpty().ifBlank { "receipt" },
            copies = preferences.getInt(prefix + "copies", preferences.getInt("output_copies", 1)).coerceIn(1, 3),
            autoOpenInviteEnabled = preferences.getBoolean(prefix + "auto_open", preferences.getBoolean("output_auto_open", true)),
            printerAddress = printerAddress.orEmpty(),
            printerName = printerName.orEmpty(),
            autoPrintEnabled = preferences.getBoolean(prefix + "auto_print", false),
        )
    }

    private suspend fun printInvoiceNow(invoice: Invoice, settings: OutputSettings = state.outputSettings) {
        val context = getApplication<Application>()
        // The "fit_a4" layout always returns after the PDF branch and never reaches the receipt
        // printer call.
        if (settings.thermalLayout == "fit_a4") {
            // Full-page layout: print a rendered PDF instead of the receipt format
            val pdf = if (state.mode != OperatingMode.Standalone) {
                api.downloadAuthenticatedInvoicePdf(invoice.id, invoice.locale)
            } else {
                withContext(Dispatchers.IO) {
                    // Rendering runs on the IO dispatcher; the invoice's own seller snapshot wins
                    // over current settings.
                    NativeInvoicePdfRenderer.render(context, invoice, invoice.sellerSnapshot ?: state.invoiceSettings)
                }
            }
            ThermalPrinter.printPdf(context, settings, pdf)
            return
        }
        // A share link is requested only in non-standalone mode with the "invoice.write"
        // capability; otherwise the receipt prints without a verification URL.
        val share = if (state.mode != OperatingMode.Standalone && state.session?.capabilities.orEmpty().contains("invoice.write")) {
            invoiceShare(invoice)
        } else {
            null
        }
        ThermalPrinter.print(
            context = context,
            settings = settings,
            invoice = invoice,
            seller = invoice.sellerSnapshot ?: state.invoiceSettings,
            verificationUrl = share?.url,
        )
    }

    private suspend fun invoiceShare(invoice: Invoice): InvoiceShare =
        api.createInvoiceShare(invoice.id, invoice.locale)

    private fun outputPreferencePrefix(mode: OperatingMode?): String =
        "output_${mode?.name?.lowercase(Locale.ROOT) ?: "default"}_"

    private fun preferredPairKey(orgId: Long): String =
        "preferred_pair_${state.market.countryCode}_$orgId"

    private fun choosePremiseDevice(
        orgId: Long,
        pairs: List<PremiseDevice>,
        status: FursStatus,
    ): PremiseDevice? {
        val available = pairs.filter(PremiseDevice::issuable)
        val premiseKey = preferredPairKey(orgId) + "_premise"
        val deviceKey = preferredPairKey(orgId) + "_device"
        val savedPremiseId = preferences.getString(premiseKey, null)
        val savedDeviceId = preferences.getString(deviceKey, null)
        // Only issuable pairs are considered: saved preference first, then the status pair, then
        // the first available; null when none are issuable.
        return available.firstOrNull { it.premiseId == savedPremiseId && it.deviceId == savedDeviceId }
            ?: available.firstOrNull { it.premiseId == status.premiseId && it.deviceId == status.deviceId }
            ?: available.firstOrNull()
    }

    private fun devicePreferenceKey(orgId: Long): String =
        "device_org_$orgId"

    private fun validateInvoiceSettings(value: InvoiceSettings) {
        require(value.sellerName.isNotBlank()) { "Naziv izdajatelja je obvezen." }
        // Rates are in basis points, so 10_000 is 100%.
        require(value.invoiceDefaultDueDays in 0..365) { "Rok plačila mora biti med 0 in 365 dni." }
        require(value.invoiceDefaultVatBps in 0..10_000) { "Stopnja DDV ni veljavna." }
    }

    private fun localDataSummary(
        invoices: List<Invoice>,
        partnerRows: List<Partner>,
        catalogueRows: List<CatalogueItem>,
        settings: InvoiceSettings,
    ) = LocalDataSummary(
        partnerRows.size,
        catalogueRows.size,
        invoices.count { it.isDraft },
        invoices.count { !it.isDraft },
        settings.sellerName.isNotBlank(),
    )

}
