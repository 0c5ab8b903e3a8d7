package com.valmevia.dir.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DirViewModel(application: Application, internal val api: DirApi) : AndroidViewModel(application) {
  fun recoverInvoice(id: Long, ready: (Invoice, File) -> Unit): Job = viewModelScope.launch {
    // Skips the request while another one is loading, so only one runs at a time, and rejects ids
    // of zero or below before any state changes.
    if (state.loading || id <= 0) return@launch
    setState(state.copy(loading = true, error = null))
    try {
      val loaded = if (state.mode == OperatingMode.Standalone) withContext(Dispatchers.IO) { loadCurrentInvoice(id) } else api.invoice(id)
      // The file comes from the invoice just loaded, so it must follow line 18.
      val file = if (state.mode == OperatingMode.Standalone) withContext(Dispatchers.IO) { loadInvoiceFile(loaded) } else api.downloadAuthenticatedInvoicePdf(id, loaded.locale)
      setState(state.copy(loading = false, invoice = loaded))
      // Runs only after loading is cleared and the invoice is stored.
      ready(loaded, file)
    } catch (e: Exception) {
      fail(e)
    }
  }

  fun setInvoiceRecurrence(invoice: Invoice, frequency: String): Job = viewModelScope.launch {
    if (state.loading) return@launch
    setState(state.copy(loading = true, error = null))
    try {
      api.setRecurrence(invoice.id, frequency)
      setState(state.copy(loading = false, message = "Ponavljanje je shranjeno."))
      // Reloads the invoice after the recurrence is saved.
      openInvoice(invoice.id)
    } catch (e: Exception) {
      fail(e)
    }
  }
}
