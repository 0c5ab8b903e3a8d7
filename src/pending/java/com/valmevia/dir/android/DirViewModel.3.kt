package com.valmevia.dir.android

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

class DirViewModel(application: Application) : AndroidViewModel(application) {
    private var refreshGeneration = 0L
    lateinit var api: DirApi
        private set
    private lateinit var receiptStore: ManualReceiptStore
    private val preferences = application.getSharedPreferences(
        "dir_mobile_workspace",
        Context.MODE_PRIVATE
    )

    // Loads the account data in parallel and publishes the combined state.
    private suspend fun refreshOnline() {
        supervisorScope {
            // Each call takes a new generation; a refresh that finds the counter moved on after a
            // suspension returns without writing state, so only the latest refresh publishes
            // results.
            val generation = ++refreshGeneration
            val organizationBefore = state.session?.org?.id
            state = state.copy(
                loading = true,
                error = null
            )
            try {
                val verifiedSession = api.whoAmI()
                // Checked right after the first suspension so an older refresh cannot go on to
                // rebind the company or start loads once a newer one has begun.
                if (generation != refreshGeneration) return@supervisorScope
                // A session with userId 0 or below is treated as no prior actor, so the actor
                // check is skipped on first sign-in.
                val previousSession = state.session
                    ?.takeIf { it.userId > 0 }
                previousSession?.let {
                    SessionContract.requireActor(it, verifiedSession)
                }
                // If the company changed on the server since this refresh began, it fails with 409
                // instead of loading another company's data over the current screen.
                if (organizationBefore != null && verifiedSession.org.id != organizationBefore) {
                    throw ApiException(
                        409,
                        "org_changed",
                        "Podjetje v seji se je spremenilo. Osnutek ostaja tukaj. V meniju podjetja ponovno izberite želeno podjetje."
                    )
                }
                // Binding happens before any module load so every parallel request below runs
                // against the verified company.
                api.bindCompany(verifiedSession.org.id)
                // Company id 0 means none is selected: the session is accepted but no module data
                // is loaded.
                if (verifiedSession.org.id == 0L) {
                    state = acceptedSession(verifiedSession).copy(
                        loading = false,
                        error = "Prijava je veljavna, vendar podjetje ni izbrano. Izberite podjetje v zgornjem meniju ali uredite članstvo na portalu."
                    )
                    return@supervisorScope
                }
                // supervisorScope keeps one failing child from cancelling its siblings; a failure
                // still surfaces at its await and reaches the catch below.
                val invoicesJob = async { loadInvoices() }
                val partnersJob = async { loadPartners() }
                val catalogJob = async { loadCatalogue() }
                val metricsJob = async { loadStats() }
                val fursJob = async { loadFurs() }
                val systemJob = async { loadSettings() }
                val invoiceDefaultsJob = async { loadDefaults() }
                val accessJob = async(Dispatchers.IO) {
                    loadAccessPasses(verifiedSession)
                }
                val localJob = async(Dispatchers.IO) { loadLocalData() }
                // Optional modules start only when the session holds the matching capability, and
                // stock and production also need a minimum level; a null job leaves that module's
                // value null.
                val bankJob = verifiedSession.takeIf { "bank.read" in it.capabilities }
                    ?.let { async { loadBank() } }
                val stockJob = verifiedSession
                    .takeIf { "stock.read" in it.capabilities && it.level >= 2 }
                    ?.let { async { loadStock() } }
                val productionJob = verifiedSession
                    .takeIf { "production.read" in it.capabilities && it.level >= 3 }
                    ?.let { async { loadProduction() } }
                val teamJob = verifiedSession.takeIf { "user.read" in it.capabilities }
                    ?.let { async { loadTeam() } }
                val billingJob = verifiedSession.takeIf { "billing.read" in it.capabilities }
                    ?.let { async { loadBilling() } }
                val exportsJob = verifiedSession.takeIf { "export.read" in it.capabilities }
                    ?.let { async { loadExportFormats() } }
                val (items, itemTax) = catalogJob.await()
                val (printSettings, localSummary) = localJob.await()
                val list = invoicesJob.await()
                val furs = fursJob.await()
                val partners = partnersJob.await()
                val metrics = metricsJob.await()
                val settings = systemJob.await()
                val bank = bankJob?.await()
                val stock = stockJob?.await()
                val production = productionJob?.await()
                val users = teamJob?.await()
                val billing = billingJob?.await()
                val exports = exportsJob?.await()
                val invoiceDefaultsResult = invoiceDefaultsJob.await()
                val accessPasses = accessJob.await()
                // Re-checked after all awaits because a newer refresh or a company switch may have
                // happened while the loads ran.
                if (
                    generation != refreshGeneration ||
                    state.session?.org?.id != organizationBefore
                ) {
                    return@supervisorScope
                }
                // Only optional modules and invoice defaults report errors per module; failures in
                // the required loads abort the whole refresh instead.
                val moduleErrors = buildMap {
                    bank?.exceptionOrNull()?.let { put("Banka", it.message ?: "Branje ni uspelo.") }
                    stock?.exceptionOrNull()?.let { put("Zaloga", it.message ?: "Branje ni uspelo.") }
                    production?.exceptionOrNull()?.let {
                        put("Proizvodnja", it.message ?: "Branje ni uspelo.")
                    }
                    users?.exceptionOrNull()?.let { put("Uporabniki", it.message ?: "Branje ni uspelo.") }
                    billing?.exceptionOrNull()?.let { put("Naročnina", it.message ?: "Branje ni uspelo.") }
                    exports?.exceptionOrNull()?.let { put("Izvozi", it.message ?: "Branje ni uspelo.") }
                    invoiceDefaultsResult.exceptionOrNull()?.let {
                        put("Privzete nastavitve računa", it.message ?: "Branje ni uspelo.")
                    }
                }
                val deviceOverviews = list.premiseDevices
                val chosenDevice = choosePremiseDevice(
                    verifiedSession.org.id,
                    list.premiseDevices,
                    furs
                )
                // The per-company device key wins; the global "device" key is the fallback, and a
                // missing value becomes an empty string.
                val savedDevice = preferences.getString(devicePreferenceKey(verifiedSession.org.id), preferences.getString("device", "")).orEmpty()
                // A failed optional load keeps the previous bank, stock, production and export
                // data, while users fall back to an empty list and billing to null.
                state = state.copy(
                    loading = false,
                    session = verifiedSession,
                    invoices = list.invoices,
                    premiseDevices = deviceOverviews,
                    selectedPremiseDevice = chosenDevice,
                    partners = partners,
                    items = items,
                    itemTaxLoadError = itemTax,
                    metrics = metrics,
                    furs = furs,
                    preferredDevice = savedDevice,
                    editorOpen = false,
                    settings = settings,
                    outputSettings = loadOutputSettings(state.mode),
                    bank = bank?.getOrNull() ?: state.bank,
                    stock = stock?.getOrNull() ?: state.stock,
                    productionOrders = production?.getOrNull() ?: state.productionOrders,
                    users = users?.getOrNull().orEmpty(),
                    billing = billing?.getOrNull(),
                    exportFormats = exports?.getOrNull() ?: state.exportFormats,
                    bankBusy = false,
                    stockBusy = false,
                    productionBusy = false,
                    teamBusy = false,
                    billingBusy = false,
                    invoiceDefaults = invoiceDefaultsResult.getOrNull() ?: state.invoiceDefaults,
                    moduleErrors = moduleErrors,
                    invoiceSettings = printSettings,
                    localSummary = localSummary,
                    accessPasses = accessPasses,
                    savedDrafts = receiptStore.load(verifiedSession, state.market.countryCode),
                    online = true
                )
            } catch (e: Exception) {
                // Errors from a superseded refresh are dropped so they cannot overwrite the state
                // of the newer one.
                if (generation == refreshGeneration) {
                    fail(e)
                }
            }
        }
    }

}
