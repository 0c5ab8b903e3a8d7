package com.valmevia.dir.android

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DirViewModel(
    application: Application,
    private val api: DirApi
) : AndroidViewModel(application) {
    private var bankDetailGeneration = 0L

    fun savePartner(partner: Partner, after: () -> Unit): Job {
        return viewModelScope.launch {
            // The loading flag makes a repeated save a no-op while one is in flight, so a double
            // tap cannot write the partner twice.
            if (state.loading) return@launch
            state = state.copy(loading = true, error = null)
            try {
                // require throws IllegalArgumentException with this message, which the catch below
                // hands to fail and leaves the partner unsaved.
                require(partner.name.isNotBlank()) { "Vnesite ime stranke." }
                // An empty e-mail is allowed; only a non-blank one must match the address pattern.
                require(partner.email.isBlank() ||
                    Patterns.EMAIL_ADDRESS.matcher(partner.email).matches()) {
                    "E-naslov ni veljaven."
                }
                if (state.mode == OperatingMode.Standalone) {
                    withContext(Dispatchers.IO) { savePartnerLocally(partner) }
                } else {
                    api.savePartner(partner)
                }
            } catch (error: Exception) {
                fail(error)
                return@launch
            }
            // This is a separate try so that a failure in after or refresh is reported without
            // returning before the saved message is shown.
            try {
                state = state.copy(
                    loading = false,
                    message = "Stranka je shranjena."
                )
                after()
                refresh()
            } catch (error: Exception) {
                fail(error)
            }
        }
    }

    fun deletePartner(partner: Partner): Job {
        return viewModelScope.launch {
            // Deletes have no loading guard, so a repeated delete sends a second request.
            try {
                if (state.mode == OperatingMode.Standalone) {
                    withContext(Dispatchers.IO) { deletePartnerLocally(partner) }
                } else {
                    api.deletePartner(partner.id)
                }
                refresh()
            } catch (error: Exception) {
                fail(error)
            }
        }
    }

    fun saveItem(item: CatalogueItem, after: () -> Unit = {}): Job {
        return viewModelScope.launch {
            if (state.loading) return@launch
            state = state.copy(loading = true, error = null)
            try {
                if (state.mode == OperatingMode.Standalone) {
                    withContext(Dispatchers.IO) { saveItemLocally(item) }
                } else {
                    api.saveCatalogueItem(item)
                }
            } catch (error: Exception) {
                fail(error)
                return@launch
            }
            try {
                state = state.copy(loading = false, message = "Postavka cenika je shranjena.")
                after()
                refresh()
            } catch (error: Exception) {
                fail(error)
            }
        }
    }

    fun deleteItem(item: CatalogueItem): Job {
        return viewModelScope.launch {
            try {
                if (state.mode == OperatingMode.Standalone) {
                    withContext(Dispatchers.IO) { deleteItemLocally(item) }
                } else {
                    api.deleteCatalogueItem(item.id)
                }
                refresh()
            } catch (error: Exception) {
                fail(error)
            }
        }
    }

    /**
     * Open a bank detail. The detail, or the error of loading it, is only delivered while the
     * request is still current: the generation invalidates it when a newer open supersedes it,
     * and the organization check invalidates it when the user has since switched organization.
     */
    fun loadBankDetail(id: Long, ready: (BankDetail) -> Unit): Job {
        return viewModelScope.launch {
            // The counter and state are only touched on viewModelScope's main dispatcher, so the
            // increment and the read after it need no lock.
            bankDetailGeneration += 1
            val generation = bankDetailGeneration
            val origin = state.session?.org?.id
            try {
                val detail = api.bankDetail(id)
                // Both checks are needed: the counter catches a newer open started in this
                // ViewModel, and the origin catches an organization switch that happens while this
                // request is suspended in api.bankDetail.
                if (generation != bankDetailGeneration || origin != state.session?.org?.id) return@launch
                ready(detail)
            } catch (error: Exception) {
                // A failed request that has been superseded stays silent, so it cannot show an
                // error over the newer request or the new organization.
                if (generation != bankDetailGeneration || origin != state.session?.org?.id) return@launch
                fail(error)
            }
        }
    }

}
