package com.valmevia.dir.android

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DirViewModel(application: Application) : AndroidViewModel(application) {
    private val api = DirApi(application)

    private val preferences = application.getSharedPreferences("dir_android_ux", Context.MODE_PRIVATE)

    fun testPrinter(settings: OutputSettings) = viewModelScope.launch {
        setState(state.copy(busy = true, error = null))
        try {
            ThermalPrinter.print(
                getApplication<Application>(),
                settings,
                Invoice(
                    number = "TEST",
                    status = "issued",
                    customerName = "Preizkus dIR",
                    lines = listOf(InvoiceLine(description = "Preizkus termalnega tiskalnika", unitPriceCents = 100L)),
                    subtotalCents = 100L,
                    totalCents = 100L,
                ),
                state.invoiceSettings.copy(sellerName = state.invoiceSettings.sellerName.ifBlank { "dIR" }),
            )
        } catch (error: Exception) {
            fail(error)
            return@launch
        }
        // Success state is set only after print returns; a print exception routes through fail and
        // returns, so the success message never follows a failed print.
        try {
            setState(state.copy(busy = false, message = "Preizkusni račun je poslan na tiskalnik."))
        } catch (error: Exception) {
            fail(error)
        }
    }

    fun setSupportScreenshotsEnabled(enabled: Boolean) {
        // Screenshots cannot be enabled in standalone mode, while disabling is always allowed.
        if (enabled && state.mode == OperatingMode.Standalone) {
            setState(state.copy(error = "Neposredno pošiljanje podpore zahteva prijavljen povezani profil."))
            return
        }
        // apply writes asynchronously; the in-memory state is updated immediately regardless.
        preferences.edit().putBoolean("support_screenshots", enabled).apply()
        setState(state.copy(
            supportScreenshotsEnabled = enabled,
            message = if (enabled) "Gumb za varno pošiljanje posnetka je vključen." else "Gumb za posnetek je izključen.",
        ))
    }

    fun setKeepScreenAwake(enabled: Boolean) {
        preferences.edit().putBoolean("keep_screen_awake", enabled).apply()
        setState(state.copy(
            keepScreenAwake = enabled,
            message = if (enabled) "Zaslon bo med uporabo dIR ostal vključen." else "Uporabljena bo običajna časovna omejitev zaslona.",
        ))
    }

    fun setOverlayEnabled(enabled: Boolean) {
        val app = getApplication<Application>()
        if (enabled && !DeviceBehavior.canOverlay(app)) {
            setState(state.copy(error = "Android še ni dovolil prikaza dIR nad drugimi aplikacijami."))
            return
        }
        // Even when overlay permission was granted, setOverlay can still refuse; the preference is
        // only written after it succeeds, so the stored value never claims an overlay that is not
        // running.
        if (!DeviceBehavior.setOverlay(app, enabled)) {
            setState(state.copy(error = "Plavajočega gumba ni mogoče vključiti brez dovoljenja Androida."))
            return
        }
        preferences.edit().putBoolean("overlay_enabled", enabled).apply()
        setState(state.copy(
            overlayEnabled = enabled,
            message = if (enabled) "Plavajoči gumb dIR je vključen. Premaknete ga lahko; dolg pritisk ga zapre." else "Plavajoči gumb dIR je izključen.",
        ))
    }

    fun sendSupportScreenshot(screenshot: SupportScreenshot, surface: String) = viewModelScope.launch {
        // Direct upload needs a signed-in linked profile; without a session there is no org id or
        // role to attach.
        if (state.mode == OperatingMode.Standalone || state.session == null) {
            setState(state.copy(error = "Posnetek lahko neposredno pošljete samo iz prijavljenega povezanega profila."))
            return@launch
        }
        setState(state.copy(submitting = true, error = null))
        try {
            // Diagnostic context sent along with the screenshot
            val context = listOf(
                "dIR 0.4.2 (35)",
                "mode=${state.mode?.name.orEmpty()}",
                "surface=$surface",
                "org=${state.session?.org?.id ?: 0}",
                "role=${state.session?.org?.role.orEmpty()}",
            ).joinToString("; ")
            // The returned reference is shown to the user as the receipt for the upload.
            val reference = api.uploadSupportScreenshot(screenshot, surface, context)
            setState(state.copy(
                submitting = false,
                message = "Posnetek je varno poslan podpori (potrdilo $reference).",
            ))
        } catch (error: Exception) {
            // Submitting is cleared before fail so the form does not stay locked after an upload
            // error.
            setState(state.copy(submitting = false))
            fail(error)
        }
    }

    fun supportScreenshotCaptureFailed() {
        setState(state.copy(error = "Okno aplikacije še ni pripravljeno za posnetek. Poskusite znova."))
    }

    fun prepareDocument(
        invoice: Invoice,
        ready: (File) -> Unit,
    ) = viewModelScope.launch {
        setState(state.copy(busy = true, error = null))
        // Standalone mode renders the PDF locally on the IO dispatcher; otherwise the server copy
        // is fetched through the API. Any failure in either path leaves no file, so ready is never
        // called.
        val file = try {
            if (state.mode == OperatingMode.Standalone) {
                withContext(Dispatchers.IO) { createInvoiceFile(getApplication(), invoice) }
            } else {
                api.downloadAuthenticatedInvoicePdf(invoice.id, invoice.locale)
            }
        } catch (error: Exception) {
            fail(error)
            return@launch
        }
        // Busy is cleared before ready runs, so an exception thrown inside the callback is
        // reported through fail rather than leaving the screen stuck busy.
        try {
            setState(state.copy(busy = false))
            ready(file)
        } catch (error: Exception) {
            fail(error)
        }
    }

}
