package com.valmevia.dir.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DirViewModel(
    application: Application,
    private val api: DirApi,
) : AndroidViewModel(application) {

    fun saveInvoice(invoice: Invoice, after: ((Invoice) -> Unit)? = null) = viewModelScope.launch {
        if (state.loading) return@launch
        try {
            InvoiceInput.validate(invoice)
        } catch (error: Exception) {
            fail(error)
            return@launch
        }
        if (invoice.docType == "storno") {
            state = state.copy(error = "Storno osnutka ni mogoče spreminjati.")
            return@launch
        }
        state = state.copy(loading = true, error = null)
        try {
            val saved = if (state.mode == OperatingMode.Standalone) {
                withContext(Dispatchers.IO) { LocalInvoiceStore.saveDraft(getApplication(), invoice) }
            } else {
                api.saveInvoice(invoice)
            }
            state = state.copy(
                loading = false,
                invoices = listOf(saved) + state.invoices.filterNot { it.id == saved.id },
                selectedInvoice = saved,
                notice = "Osnutek je shranjen.",
            )
            after?.invoke(saved)
        } catch (error: Exception) {
            fail(error)
        }
    }

    fun prepareStorno(invoice: Invoice) = viewModelScope.launch {
        state = state.copy(loading = true, error = null)
        try {
            val draft = if (state.mode == OperatingMode.Standalone) {
                withContext(Dispatchers.IO) { LocalInvoiceStore.draftStorno(getApplication(), invoice) }
            } else api.prepareStorno(invoice.id)
            state = state.copy(
                selectedInvoice = draft,
                notice = "Storno osnutek je pripravljen. Pred izdajo preverite zneske.",
            )
            refresh()
        } catch (error: Exception) { fail(error) }
    }

}
