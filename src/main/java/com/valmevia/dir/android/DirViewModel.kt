/*
 * Keeps the whole screen state for the app in one Compose-observed DirState and runs every user
 * action against either the phone's offline store (Standalone mode) or the portal through DirApi.
 * Actions launch in viewModelScope, set loading, call the api or the offline helpers, then either
 * copy results into state or route the exception through fail. refreshOnline loads the account
 * modules in parallel and publishes them in one copy. Generation counters and organisation-id
 * snapshots let a late result be dropped after a newer request, a logout or an organisation
 * switch. SharedPreferences holds the mode, workspace, device labels and per-mode output settings,
 * while receiptBusy and the receipt store keep portal payment entries one at a time so that an
 * interrupted write can be checked before any retry.
 */
package com.valmevia.dir.android

import android.app.Application
import android.content.Context
import android.util.Patterns
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

/**
 * Groups an access pass kind and title with optional notes and licence plate, the included minutes
 * and the price in cents per extra hour, next to the AccessPass they belong to.
 */
data class AccessPassPayload(
    val kind: String,
    val title: String,
    val notes: String? = null,
    val licensePlate: String? = null,
    val includedMinutes: Int,
    val extraHourCents: Long,
    val accessPass: AccessPass,
)

/**
 * AndroidViewModel, so the Application is available through getApplication for preferences,
 * printing, overlay and certificate checks, and it outlives configuration changes.
 */
class DirViewModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * Internal so that module-level helpers, which are handed this@DirViewModel, can reach the
     * portal client too. bindCompany, selectMarket and logout change its context, so call order
     * against state updates matters.
     */
    internal val api = DirApi(application)
    /**
     * Local store used in Standalone mode for invoices, settings and access passes; its calls are
     * wrapped in Dispatchers.IO throughout this class.
     */
    internal val offline = OfflineStore(application)
    /**
     * Keeps a portal payment entry until its outcome is known; load is keyed by the session and
     * the market country code, and save/clear bracket each api.addPayment call.
     */
    private val receiptStore = ManualReceiptStore(application)
    /**
     * Private per-app preference file holding the mode, workspace, device, premise pair, display
     * and output settings.
     */
    private val preferences = application.getSharedPreferences("dir_profile", Context.MODE_PRIVATE)
    /**
     * The elvis only runs the right side when no id is stored, and also binds to that new UUID
     * string alone, so the id is written once on first start and read back on later starts.
     */
    private val installationId = preferences.getString("installation_id", null) ?: UUID.randomUUID().toString()
        .also { preferences.edit().putString("installation_id", it).apply() }
    /**
     * An unknown or renamed enum name makes valueOf throw; runCatching turns that into null, so
     * the value falls back to Invoicing instead of crashing. It is read once, when the ViewModel
     * is created.
     */
    private val savedWorkspace = preferences.getString("workspace", null)
        ?.let { runCatching { DeviceWorkspace.valueOf(it) }.getOrNull() }
        ?: DeviceWorkspace.Invoicing

    /**
     * Raised by every refreshOnline and by resetMode, logout and switchOrg. A refresh compares its
     * captured number with this one after each await and drops its result or error once they
     * differ.
     */
    private var refreshGeneration = 0L

    /**
     * Captured by openInvoice; closeInvoice, openPage, logout, switchOrg and resetMode raise it,
     * so an invoice that finishes loading afterwards is not reopened over the new screen.
     */
    private var detailGeneration = 0L

    /**
     * Used only by loadBankDetail, so a newer bank detail request makes an older one discard both
     * its result and its error.
     */
    private var bankDetailGeneration = 0L

    /**
     * Set while addPayment, recoverManualReceipt or retryManualReceipt run and cleared in their
     * finally blocks. It is not part of DirState; it blocks mode, workspace and organisation
     * changes, logout and the other receipt actions during a payment write.
     */
    private var receiptBusy = false

    /**
     * mutableStateOf makes every assignment observable by Compose. overlayEnabled starts true only
     * when the stored flag is set and Android still allows drawing over other apps.
     */
    private val stateHolder = mutableStateOf(
        DirState(
            market = api.market,
            supportScreenshotsEnabled = preferences.getBoolean("support_screenshots", false),
            keepScreenAwake = preferences.getBoolean("keep_screen_awake", false),
            overlayEnabled = preferences.getBoolean("overlay_enabled", false) &&
                DeviceBehavior.canOverlay(application),
            workspace = savedWorkspace,
            installationId = installationId,
        ),
    )

    /**
     * Each update replaces the whole DirState through copy from the current value. After any
     * suspension, state is read again rather than reused from an earlier local copy, so concurrent
     * coroutines do not overwrite each other's fields.
     */
    var state: DirState
        get() = stateHolder.value
        internal set(value) { stateHolder.value = value }

    /**
     * Same as assigning state; both forms are used interchangeably below.
     */
    private fun setState(value: DirState) {
        state = value
    }

    /**
     * Restores the overlay and the last chosen mode; an unknown stored mode name is treated like
     * no mode.
     */
    init {
        val savedMode = preferences.getString("mode", null)
            ?.let { runCatching { OperatingMode.valueOf(it) }.getOrNull() }
        // If the permission was revoked since the flag was saved, the stored flag is cleared so
        // preferences agree with state.overlayEnabled.
        if (state.overlayEnabled) DeviceBehavior.setOverlay(application, true)
        else if (preferences.getBoolean("overlay_enabled", false)) {
            preferences.edit().putBoolean("overlay_enabled", false).apply()
        }
        // Without a stored mode only loading is cleared and the user picks a mode; otherwise
        // activate resumes the stored mode.
        if (savedMode == null) state = state.copy(loading = false)
        else activate(savedMode)
    }

    /**
     * Ignored while loading or during a payment write. Changing to another mode is refused during
     * an active taxi ride; choosing the current mode again still saves it and runs activate again.
     */
    fun chooseMode(mode: OperatingMode) {
        if (state.loading || receiptBusy) return
        if (mode != state.mode && rejectActiveTaxiChange()) return
        preferences.edit().putString("mode", mode.name).apply()
        activate(mode)
    }

    /**
     * Bumps both generations so in-flight refreshes and detail loads drop their results, unbinds
     * the company and forgets the mode. The new DirState is built only from device preferences, so
     * account data from the old state is not carried over.
     */
    fun resetMode() {
        if (state.loading || receiptBusy || rejectActiveTaxiChange()) return
        refreshGeneration += 1
        detailGeneration += 1
        api.bindCompany(null)
        preferences.edit().remove("mode").apply()
        state = DirState(
            loading = false,
            market = api.market,
            supportScreenshotsEnabled = preferences.getBoolean("support_screenshots", false),
            keepScreenAwake = preferences.getBoolean("keep_screen_awake", false),
            overlayEnabled = preferences.getBoolean("overlay_enabled", false) &&
                DeviceBehavior.canOverlay(getApplication<Application>()),
            workspace = savedWorkspace,
            installationId = installationId,
        )
    }

    /**
     * Saving the workspace also closes any open invoice and drops a pending access code, so the
     * new workspace starts without them.
     */
    fun selectWorkspace(workspace: DeviceWorkspace) {
        if (state.loading || receiptBusy) return
        preferences.edit().putString("workspace", workspace.name).apply()
        state = state.copy(selectedInvoice = null, pendingAccessCode = null, workspace = workspace)
    }

    /**
     * An unavailable market only shows an error and keeps the current one. A real change drops the
     * session and invoice list; portal modes then need a login again, so activate tries the
     * remembered cookie, while Standalone reloads local data.
     */
    fun selectMarket(value: DirMarket) {
        if (!value.available) {
            state = state.copy(
                error = "${value.countryName} še ni na voljo. Trenutno vsi podatki uporabljajo ${DirBrand.defaultMarket.domain}.",
            )
            return
        }
        if (value == state.market) return
        api.selectMarket(value)
        val mode = state.mode
        state = state.copy(
            market = value,
            session = null,
            loginRequired = mode != null && mode != OperatingMode.Standalone,
            invoices = emptyList(),
            selectedInvoice = null,
            message = "Podatkovna država je ${value.countryName} · ${value.domain}.",
        )
        when (mode) {
            OperatingMode.Standalone -> refreshStandalone()
            null -> {}

            else -> activate(mode)
        }
    }

    /**
     * Clears the one-shot access code once the screen has handled it.
     */
    fun consumePendingAccessCode() {
        state = state.copy(pendingAccessCode = null)
    }

    /**
     * Applies the session through withPortalSession and clears loginRequired; callers add loading
     * or error changes on top.
     */
    private fun acceptedSession(session: Session): DirState = state.withPortalSession(session).copy(loginRequired = false)

    /**
     * Marks loading, sets the mode and decides whether a login is needed before any network call.
     * Standalone goes straight to the local reload; portal modes try to restore the session from
     * the stored cookie.
     */
    private fun activate(mode: OperatingMode) {
        val needsLogin = mode != OperatingMode.Standalone && state.session == null
        state = state.copy(
            loading = true,
            mode = mode,
            loginRequired = needsLogin,
            error = null,
        )
        if (mode == OperatingMode.Standalone) {
            refreshStandalone()
            return
        }
        // No cookie means nothing to restore, so the login screen is shown at once without a
        // request.
        val remembered = api.sessionCookie
        if (remembered.isNullOrBlank()) {
            state = state.copy(loading = false, session = null, loginRequired = true)
            return
        }
        // whoAmI checks the remembered cookie; on success the company is bound before
        // refreshOnline so its requests go to that organisation.
        viewModelScope.launch {
            try {
                val restored = api.whoAmI()
                api.bindCompany(restored.org.id)
                state = acceptedSession(restored)
                refreshOnline()
            } catch (expired: ApiException) {
                // A 401 drops the session and shows the login screen without an error text; other
                // statuses keep any existing session and show the message. Example: a 500 with no
                // prior session gives loginRequired true plus the server message.
                state = state.copy(
                    loading = false,
                    session = if (expired.status == 401) null else state.session,
                    loginRequired = state.session == null || expired.status == 401,
                    error = expired.message.takeUnless { expired.status == 401 },
                )
            }
        }
    }

    /**
     * Binds the returned session's company before refreshOnline, as activate does.
     */
    fun login(email: String, password: String) = viewModelScope.launch {
        state = state.copy(loading = true, error = null)
        try {
            val restored = api.login(email, password)
            api.bindCompany(restored.org.id)
            state = acceptedSession(restored)
            refreshOnline()
        } catch (rejected: ApiException) {
            // A 401 with no session is a wrong email or password: the server text is shown, or a
            // default when blank. A 401 with a session still present goes through fail, which
            // reports an expired session instead.
            if (rejected.status == 401 && state.session == null) {
                state = state.copy(
                    loading = false,
                    loginRequired = true,
                    error = rejected.message.ifBlank { "E-naslov ali geslo ni pravilno." },
                )
            } else fail(rejected)
        } catch (failure: Exception) {
            fail(failure)
        }
    }

    /**
     * Ignored while another action is loading; the trimmed email is sent and the server's reply
     * becomes the message.
     */
    fun requestPasswordReset(email: String) = viewModelScope.launch {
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

    /**
     * The length check runs before any request; after runs only when the server accepted the
     * change.
     */
    fun changePassword(oldPassword: String, newPassword: String, after: () -> Unit = {}) = viewModelScope.launch {
        if (state.loading) return@launch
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

    /**
     * Refused during payment writes and active taxi rides, like mode and organisation changes.
     */
    fun logout() = viewModelScope.launch {
        if (state.loading || receiptBusy) return@launch
        if (rejectActiveTaxiChange()) return@launch
        // Invalidate any refresh or detail load still in flight.
        refreshGeneration += 1
        detailGeneration += 1
        api.logout()
        state = state.copy(loading = false, session = null, loginRequired = true, selectedInvoice = null)
    }

    /**
     * Blocks switching while a taxi ride tied to a portal job of another organisation is tracking
     * or stopping, and while an open document would be left in the old organisation. Switching to
     * the current organisation skips the document check.
     */
    fun switchOrg(id: Long) = viewModelScope.launch {
        if (state.loading || receiptBusy) return@launch
        val runtime = TaxiMeterRuntime.state.value
        if (runtime.stage in setOf(TaxiMeterStage.Tracking, TaxiMeterStage.Stopping) &&
            runtime.portalJobId > 0 &&
            id != runtime.portalOrgId
        ) {
            state = state.copy(error = "Pred menjavo podjetja najprej zaključite aktivno vožnjo in potrdite zaključek na portalu.")
            return@launch
        }
        if (state.selectedInvoice != null && state.session?.org?.id != id) {
            state = state.copy(error = "Pred menjavo podjetja shranite ali zaprite odprti dokument.")
            return@launch
        }
        // Both generations move before the request so that any older refresh or detail load
        // finishing during the switch is dropped.
        refreshGeneration += 1
        detailGeneration += 1
        state = state.copy(loading = true)
        try {
            // Without a session this throws IllegalArgumentException, which fail reports.
            val session = requireNotNull(state.session)
            val next = api.switchOrg(id, session)
            api.bindCompany(next.org.id)
            state = acceptedSession(next)
            refreshOnline()
        } catch (err: Exception) { fail(err) }
    }

    /**
     * Picks the local reload or the portal reload by mode; the portal reload runs in a new
     * coroutine so callers do not suspend.
     */
    fun refresh() {
        if (state.mode == OperatingMode.Standalone) refreshStandalone() else viewModelScope.launch { refreshOnline() }
    }

    /**
     * Reads the process-wide taxi meter state; returns true and sets an error only while the stage
     * is Tracking or Stopping.
     */
    private fun rejectActiveTaxiChange(): Boolean {
        val runtime = TaxiMeterRuntime.state.value
        if (runtime.stage !in setOf(TaxiMeterStage.Tracking, TaxiMeterStage.Stopping)) return false
        state = state.copy(error = "Najprej zaključite aktivno vožnjo. Meritev ostaja shranjena.")
        return true
    }

    /**
     * loadStandaloneData runs on IO. A failure is reported only while still in Standalone mode, so
     * a reload overtaken by a mode change stays quiet; a non-Exception throwable is wrapped for
     * fail.
     */
    private fun refreshStandalone() = viewModelScope.launch {
        state = state.copy(loading = true)
        withContext(Dispatchers.IO) {
            runCatching { loadStandaloneData() }
                .onFailure { error ->
                    if (state.mode == OperatingMode.Standalone) fail(error as? Exception ?: RuntimeException(error))
                }
        }
    }

    // Loads the account data in parallel and publishes the combined state.
    private suspend fun refreshOnline() {
        // supervisorScope keeps one failing async from cancelling its siblings; the exception
        // surfaces only at its await and lands in the catch below.
        supervisorScope {
            // The increment and capture happen together before the first suspension, so a later
            // refresh always holds a higher number.
            val generation = ++refreshGeneration
            // Captured before any request so the session check and the final publish can detect an
            // organisation change made while this refresh ran.
            val organizationBefore = state.session?.org?.id
            state = state.copy(
                loading = true,
                error = null
            )
            try {
                val verifiedSession = api.whoAmI()
                // A newer refresh started during whoAmI; this one returns without touching state.
                if (generation != refreshGeneration) return@supervisorScope
                // A previous session without a positive userId is skipped, so requireActor only
                // compares a verified actor with the newly verified session.
                val previousSession = state.session
                    ?.takeIf { it.userId > 0 }
                previousSession?.let {
                    SessionContract.requireActor(it, verifiedSession)
                }
                // The portal session moved to another organisation; throwing a 409 keeps the
                // current state, including any open draft, and fail shows the message.
                if (organizationBefore != null && verifiedSession.org.id != organizationBefore) {
                    throw ApiException(
                        409,
                        "org_changed",
                        "Podjetje v seji se je spremenilo. Osnutek ostaja tukaj. V meniju podjetja ponovno izberite želeno podjetje."
                    )
                }
                // Binds the verified organisation before the module loads below so every request
                // uses it.
                api.bindCompany(verifiedSession.org.id)
                // Organisation id 0 means a valid login with no company selected: the session is
                // published with an error and no module is loaded.
                if (verifiedSession.org.id == 0L) {
                    state = acceptedSession(verifiedSession).copy(
                        loading = false,
                        error = "Prijava je veljavna, vendar podjetje ni izbrano. Izberite podjetje v zgornjem meniju ali uredite članstvo na portalu."
                    )
                    return@supervisorScope
                }
                // All jobs start here and run concurrently; nothing is awaited until every job has
                // been launched.
                val invoicesJob = async { refreshInvoices(this@DirViewModel) }
                val partnersJob = async { refreshPartners(this@DirViewModel) }
                val catalogJob = async { catalogueResult() }
                val metricsJob = async { refreshStats(this@DirViewModel) }
                val fursJob = async { refreshFursStatus(this@DirViewModel) }
                val systemJob = async { refreshSettings(this@DirViewModel) }
                val invoiceDefaultsJob = async { refreshInvoiceDefaults(this@DirViewModel) }
                // Access passes and local summaries read the offline store, so they run on IO.
                val accessJob = async(Dispatchers.IO) {
                    accessPassesFor(verifiedSession)
                }
                val localJob = async(Dispatchers.IO) { refreshLocalData(this@DirViewModel) }
                // Optional modules start only when the session has the capability (and for stock
                // and production a minimum level); a null job means the module is not loaded this
                // time.
                val bankJob = verifiedSession.takeIf { "bank.read" in it.capabilities }
                    ?.let { async { bankOverviewResult() } }
                val stockJob = verifiedSession
                    .takeIf { "stock.read" in it.capabilities && it.level >= 2 }
                    ?.let { async { fetchStockOverview() } }
                val productionJob = verifiedSession
                    .takeIf { "production.read" in it.capabilities && it.level >= 3 }
                    ?.let { async { refreshProductionOrders(this@DirViewModel) } }
                val teamJob = verifiedSession.takeIf { "user.read" in it.capabilities }
                    ?.let { async { fetchTeam() } }
                val billingJob = verifiedSession.takeIf { "billing.read" in it.capabilities }
                    ?.let { async { billingResult() } }
                val exportsJob = verifiedSession.takeIf { "export.read" in it.capabilities }
                    ?.let { async { refreshExportFormats(this@DirViewModel) } }
                // Await order does not change concurrency. Jobs that do not return Result
                // (catalogue, local, invoices, FURS status, partners, stats, settings) throw here
                // on failure and abort the whole refresh into the catch.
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
                // Checked after every await: a newer refresh or an organisation change during the
                // loads makes this result stale, so nothing is published.
                if (
                    generation != refreshGeneration ||
                    state.session?.org?.id != organizationBefore
                ) {
                    return@supervisorScope
                }
                // Collects the failures of the Result-returning modules under user-facing labels.
                // The invoice-defaults label is the key issueInvoice checks to block issuing until
                // a reload succeeds.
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
                // Chosen from the issuable pairs only, using the preference saved for this market
                // and organisation first.
                val chosenDevice = choosePremiseDevice(
                    verifiedSession.org.id,
                    list.premiseDevices,
                    furs
                )
                // The device label is read per organisation and falls back to the older shared
                // "device" key, then to an empty string; orEmpty also covers a stored null.
                val savedDevice = preferences.getString(devicePreferenceKey(verifiedSession.org.id), preferences.getString("device", "")).orEmpty()
                // Failed or skipped bank, stock, production, export and invoice-default reads keep
                // the previous values; team becomes empty and billing null instead. withRegister
                // then recomputes cash register readiness from the new devices and label.
                state = state.copy(
                    loading = false,
                    session = verifiedSession,
                    invoices = list.invoices,
                    premiseDevices = deviceOverviews,
                    preferredPremiseDevice = chosenDevice,
                    partners = partners,
                    catalogue = items,
                    vatRegistered = itemTax,
                    stats = metrics,
                    furs = furs,
                    cashRegisterDevice = savedDevice,
                    invoiceSettings = settings,
                    settingsLoaded = true,
                    outputSettings = loadOutputSettings(state.mode),
                    bank = bank?.getOrNull() ?: state.bank,
                    stock = stock?.getOrNull() ?: state.stock,
                    productionOrders = production?.getOrNull() ?: state.productionOrders,
                    team = users?.getOrNull().orEmpty(),
                    billing = billing?.getOrNull(),
                    exportFormats = exports?.getOrNull() ?: state.exportFormats,
                    invoiceDefaults = invoiceDefaultsResult.getOrNull() ?: state.invoiceDefaults,
                    moduleErrors = moduleErrors,
                    standaloneInvoiceSettings = printSettings,
                    localDataSummary = localSummary,
                    accessPasses = accessPasses,
                    pendingReceipt = receiptStore.load(verifiedSession, state.market.countryCode),
                ).withRegister()
            } catch (e: Exception) {
                // Errors of a superseded refresh are dropped, so only the latest refresh can show
                // a message or set loginRequired.
                if (generation == refreshGeneration) {
                    fail(e)
                }
            }
        }
    }

    /**
     * The captured generation and organisation decide below whether the loaded invoice is still
     * wanted.
     */
    fun openInvoice(id: Long) = viewModelScope.launch {
        val generation = ++detailGeneration
        val organizationId = state.session?.org?.id
        state = state.copy(loading = true, error = null)
        try {
            val invoice =
                if (state.mode == OperatingMode.Standalone) {
                    withContext(Dispatchers.IO) { offline.invoice(id) }
                } else {
                    api.invoice(id)
                }
            // Drop results for a detail that was replaced or an organization that changed meanwhile.
            if (generation == detailGeneration && organizationId == state.session?.org?.id) {
                // withStornoLinks uses the invoice list as it is now; an offline lookup that
                // returns null closes the detail instead of showing an error.
                state = state.copy(loading = false, selectedInvoice = invoice?.withStornoLinks(state.invoices))
            }
        } catch (e: Exception) {
            if (generation == detailGeneration && organizationId == state.session?.org?.id) {
                fail(e)
            }
        }
    }

    /**
     * Dates are ISO strings from LocalDate; the due date adds invoiceDefaultDueDays, so 14 default
     * days give a due date two weeks after issue. The single empty line gets the default VAT rate
     * only when the seller is VAT registered, otherwise 0.
     */
    fun newInvoice() {
        val settings = state.invoiceSettings
        val today = LocalDate.now()
        val blank =
            Invoice(
                issueDate = today.toString(),
                serviceDate = today.toString(),
                dueDate = today.plusDays(settings.invoiceDefaultDueDays.toLong()).toString(),
                intro = settings.invoiceIntroNote,
                note = settings.invoiceFooterNote,
                premiseId = state.preferredPremiseDevice?.premiseId.orEmpty(),
                deviceId = state.preferredPremiseDevice?.deviceId.orEmpty(),
                lines = listOf(InvoiceLine(vatBps = if (settings.sellerVatRegistered) settings.invoiceDefaultVatBps else 0)),
            )
        state = state.copy(selectedInvoice = blank)
    }

    /**
     * Prefills one service line from a workspace form. No serviceDate is set here, unlike
     * newInvoice, and a negative amount becomes 0 cents through coerceAtLeast.
     */
    fun newWorkspaceInvoice(
        recipientName: String,
        description: String,
        amountCents: Long,
    ) {
        val settings = state.invoiceSettings
        val today = LocalDate.now()
        val blank =
            Invoice(
                issueDate = today.toString(),
                dueDate = today.plusDays(settings.invoiceDefaultDueDays.toLong()).toString(),
                recipientName = recipientName.trim(),
                intro = settings.invoiceIntroNote,
                note = settings.invoiceFooterNote,
                premiseId = state.preferredPremiseDevice?.premiseId.orEmpty(),
                deviceId = state.preferredPremiseDevice?.deviceId.orEmpty(),
                lines =
                    listOf(
                        InvoiceLine(
                            description = description.trim(),
                            unit = "storitev",
                            unitCents = amountCents.coerceAtLeast(0),
                            vatBps = if (settings.sellerVatRegistered) settings.invoiceDefaultVatBps else 0,
                        ),
                    ),
            )
        state = state.copy(selectedInvoice = blank)
    }

    /**
     * An order without lines is refused with an error. The given lines are used unchanged, so
     * their VAT rates are not adjusted to the seller's registration as in the other builders.
     */
    fun newWorkspaceOrder(
        recipientName: String,
        intro: String,
        note: String,
        paymentMethod: String,
        lines: List<InvoiceLine>,
    ) {
        if (lines.isEmpty()) {
            state = state.copy(error = "Naročilo nima postavk.")
            return
        }
        val settings = state.invoiceSettings
        val today = LocalDate.now()
        val blank =
            Invoice(
                issueDate = today.toString(),
                serviceDate = today.toString(),
                dueDate = today.plusDays(settings.invoiceDefaultDueDays.toLong()).toString(),
                recipientName = recipientName.trim(),
                paymentMethod = paymentMethod,
                intro = intro.trim(),
                note = note.trim(),
                premiseId = state.preferredPremiseDevice?.premiseId.orEmpty(),
                deviceId = state.preferredPremiseDevice?.deviceId.orEmpty(),
                lines = lines,
            )
        state = state.copy(selectedInvoice = blank)
    }

    /** Leaves the invoice for the Banka or Izpiski page of Več (MainShell opens state.openPage). */
    fun openBank() = openPage(MorePage.Bank)

    /**
     * Same as openBank but for the statements page.
     */
    fun openBankImport() = openPage(MorePage.Statements)

    /**
     * Bumps the detail generation so an invoice still loading does not reopen after the user
     * leaves for the page.
     */
    private fun openPage(page: MorePage) {
        detailGeneration += 1
        state = state.copy(selectedInvoice = null, openPage = page)
    }

    /**
     * Clears the one-shot page request once it has been handled.
     */
    fun pageOpened() {
        state = state.copy(openPage = null)
    }

    /**
     * Moving the generation also cancels any openInvoice result still on its way.
     */
    fun closeInvoice() {
        detailGeneration += 1
        state = state.copy(selectedInvoice = null)
    }

    /**
     * Refused while another action is loading. Standalone builds the copy in memory only; it
     * reaches the store when saveInvoice is called. Portal mode asks the server for the duplicate.
     */
    fun duplicateInvoice(invoice: Invoice) = viewModelScope.launch {
        if (state.loading) return@launch
        state = state.copy(loading = true, error = null)
        try {
            val copy =
                if (state.mode == OperatingMode.Standalone) {
                    // Local copy as a fresh draft: issuance, fiscal and storno data are cleared.
                    val today = LocalDate.now().toString()
                    invoice.copy(
                        id = 0,
                        number = "",
                        status = "draft",
                        issueDate = today,
                        serviceDate = today,
                        paidCents = 0,
                        zoi = "",
                        eor = "",
                        reversesInvoiceId = 0,
                        stornoId = 0,
                        stornoStatus = "",
                        stornoNumber = "",
                        reversedByCredit = false,
                        stornoReason = "",
                        fiscalState = "",
                        payments = emptyList(),
                    )
                } else {
                    api.duplicateInvoice(invoice.id)
                }
            state = state.copy(loading = false, selectedInvoice = copy)
        } catch (e: Exception) { fail(e) }
    }

    /**
     * Needs an active organisation. The pair must be issuable and present in the current list;
     * otherwise an error is shown and nothing is stored.
     */
    fun setPreferredPremiseDevice(pair: PremiseDevice) {
        val currentOrg = state.session?.org ?: return
        if (!pair.issuable || pair !in state.premiseDevices) {
            state = state.copy(error = "Ta poslovni prostor in naprava nista dovoljena za novo izdajo.")
            return
        }
        // Keys combine market country code and organisation id, for example
        // preferred_pair_<country>_42_premise, so each market and company keeps its own choice;
        // choosePremiseDevice reads them back.
        preferences
            .edit()
            .putString(preferredPairKey(currentOrg.id) + "_premise", pair.premiseId)
            .putString(preferredPairKey(currentOrg.id) + "_device", pair.deviceId)
            .apply()
        state = state.copy(
            preferredPremiseDevice = pair,
            message = "Privzeta izbira na tem telefonu: ${pair.label}.",
        )
    }

    /**
     * Ignored while loading. Validation runs before the storno check and before loading is set, so
     * a validation error never leaves the screen busy.
     */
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
                withContext(Dispatchers.IO) { saveInvoiceOffline(invoice) }
            } else {
                api.saveInvoice(invoice)
            }
            // The saved invoice moves to the front of the list and replaces any entry with the
            // same id, so a first save of a draft with id 0 simply adds it.
            state = state.copy(
                loading = false,
                invoices = listOf(saved) + state.invoices.filterNot { it.id == saved.id },
                selectedInvoice = saved,
                message = "Osnutek je shranjen.",
            )
            // after runs inside the same try, so an exception it throws is reported through fail.
            after?.invoke(saved)
        } catch (error: Exception) {
            fail(error)
        }
    }

    /**
     * Loading stays set in this copy; the refresh launched next reloads the list, including the
     * new storno draft.
     */
    fun prepareStorno(invoice: Invoice) = viewModelScope.launch {
        state = state.copy(loading = true, error = null)
        try {
            val draft = if (state.mode == OperatingMode.Standalone) {
                withContext(Dispatchers.IO) { prepareStornoDraft(invoice) }
            } else api.prepareStorno(invoice.id)
            state = state.copy(
                selectedInvoice = draft,
                message = "Storno osnutek je pripravljen. Pred izdajo preverite zneske.",
            )
            refresh()
        } catch (error: Exception) { fail(error) }
    }

    /**
     * Retries stock posting only for an invoice whose posting is pending and which is neither
     * cancelled nor reversed; anything else returns silently.
     */
    fun retryInvoiceStock(invoice: Invoice): Job = viewModelScope.launch {
        if (state.loading || invoice.stockPostingState != "pending" || invoice.isCancelled || invoice.hasStorno) return@launch
        state = state.copy(loading = true, error = null)
        try {
            val fresh = api.applyInvoiceStock(invoice.id)
            state = state.copy(loading = false, selectedInvoice = fresh, message = "Zaloga je knjižena.")
            refresh()
        } catch (error: Exception) {
            fail(error)
        }
    }

    /**
     * Guards run in order: invoice-defaults load failure in portal modes, input and payment
     * validation, cash register readiness, then the premise/device pair; each refusal leaves
     * loading untouched.
     */
    fun issueInvoice(invoice: Invoice, payment: IssuePayment?, after: ((Invoice) -> Unit)? = null): Job = viewModelScope.launch {
        if (state.loading || !invoice.isDraft) return@launch
        if (state.mode != OperatingMode.Standalone && state.moduleErrors.containsKey("Privzete nastavitve računa")) {
            state = state.copy(error = "Pred izdajo ponovno naložite privzete podatke računa.")
            return@launch
        }
        try {
            InvoiceInput.validate(invoice)
            payment?.validate()
        } catch (error: Exception) {
            fail(error)
            return@launch
        }
        if (state.mode == OperatingMode.CashRegister && !state.cashRegisterReady) {
            state = state.copy(error = "Ta blagajna še ni registrirana na strežniku. Izdaja je varnostno blokirana; osnutek lahko shranite.")
            return@launch
        }
        // When the portal lists any pairs, the invoice's premise and device must match an issuable
        // one; an empty list skips this check.
        if (state.mode != OperatingMode.Standalone && state.premiseDevices.isNotEmpty() && state.premiseDevices.none {
                it.issuable && it.premiseId == invoice.premiseId && it.deviceId == invoice.deviceId
            }) {
            state = state.copy(error = "Izberite veljaven poslovni prostor in napravo, preden izdate račun.")
            return@launch
        }
        state = state.copy(loading = true, error = null)
        val translations = state.invoiceSettings
        try {
            // Thrown inside the try so fail clears loading; an unsaved draft has no id for the
            // server or store to issue.
            if (invoice.id <= 0) throw IllegalArgumentException("Pred izdajo najprej shranite osnutek in odprite predogled.")
            // In portal mode a lost connection (status 0) or server error (500 or more) is checked
            // by re-reading the invoice. If it is no longer a draft it is treated as issued;
            // otherwise, or if the re-read fails, the original error is rethrown.
            val issued = if (state.mode == OperatingMode.Standalone) withContext(Dispatchers.IO) { issueInvoiceWithPayment(invoice, translations, payment) } else try {
                api.issueInvoice(invoice.id, payment)
            } catch (error: ApiException) {
                // On a lost connection or server error the invoice may still have been issued, so re-read it
                if (error.status == 0 || error.status >= 500) runCatching { api.invoice(invoice.id) }.getOrNull()?.takeIf { !it.isDraft } ?: throw error else throw error
            }
            // Automatic printing runs only for non-A4 paper. A print failure is kept apart from
            // issuing, so the invoice still counts as issued and the message adds the print error.
            val autoPrintThermal = state.outputSettings.autoPrintAfterIssue && state.outputSettings.paper != "A4"
            val printError = if (autoPrintThermal) runCatching { printInvoiceNow(issued) }.exceptionOrNull() else null
            state = state.copy(
                loading = false,
                invoices = listOf(issued) + state.invoices.filter { it.id != issued.id },
                selectedInvoice = issued,
                message = if (printError == null) "Dokument ${issued.number} je izdan." else "Dokument ${issued.number} je izdan, tisk pa ni uspel: ${printError.message.orEmpty()}"
            )
            after?.invoke(issued)
        } catch (error: Exception) {
            fail(error)
        }
    }

  /**
   * Loads the invoice and its PDF, from the offline store or the portal by mode, and hands both to
   * ready; ids of 0 or less are ignored.
   */
  fun recoverInvoice(id: Long, ready: (Invoice, File) -> Unit): Job = viewModelScope.launch {
    if (state.loading || id <= 0) return@launch
    setState(state.copy(loading = true, error = null))
    try {
      val loaded = if (state.mode == OperatingMode.Standalone) withContext(Dispatchers.IO) { currentInvoice(id) } else api.invoice(id)
      val file = if (state.mode == OperatingMode.Standalone) withContext(Dispatchers.IO) { invoicePdf(loaded) } else api.downloadAuthenticatedInvoicePdf(id, loaded.locale)
      setState(state.copy(loading = false, selectedInvoice = loaded))
      ready(loaded, file)
    } catch (e: Exception) {
      fail(e)
    }
  }

  /**
   * After the recurrence is saved, openInvoice reloads the detail in its own coroutine and raises
   * the detail generation.
   */
  fun setInvoiceRecurrence(invoice: Invoice, frequency: String): Job = viewModelScope.launch {
    if (state.loading) return@launch
    setState(state.copy(loading = true, error = null))
    try {
      api.setRecurrence(invoice.id, frequency)
      setState(state.copy(loading = false, message = "Ponavljanje je shranjeno."))
      openInvoice(invoice.id)
    } catch (e: Exception) {
      fail(e)
    }
  }

    /**
     * Records one payment. Portal mode writes a ManualReceipt to the receipt store before sending,
     * so an interrupted request can be checked later by recoverManualReceipt rather than sent
     * twice.
     */
    fun addPayment(
        invoice: Invoice,
        amountCents: Long,
        paidOn: String,
        method: String,
        reference: String,
    ) = viewModelScope.launch {
        if (state.loading || receiptBusy) return@launch
        // Set before the first suspension and cleared in finally, so a second tap or another
        // receipt action cannot start a parallel write.
        receiptBusy = true
        // Only portal modes get the capability, read-only and pending-receipt checks; Standalone
        // writes locally.
        val validate = state.mode != OperatingMode.Standalone
        val session = state.session
        setState(state.copy(loading = true, error = null))
        try {
            if (validate) {
                require(session != null && "invoice.write" in session.capabilities) {
                    "Za vnos prejemov potrebujete pravico invoice.write."
                }
                require(state.invoiceDefaults.receiptsWritable) {
                    "Portal trenutno dovoljuje samo branje prejemov. Osvežite podatke pred vnosom."
                }
                // An earlier receipt whose outcome is still unknown blocks new entries until it is
                // recovered or discarded.
                require(receiptStore.load(session, state.market.countryCode) == null) {
                    "Najprej preverite izid prejšnjega prejema. Nov poskus ni bil poslan."
                }
            }
            // The invoice is read again instead of trusting the caller's copy, so open amount and
            // status are current.
            val source = if (state.mode == OperatingMode.Standalone) withContext(Dispatchers.IO) {
                addPaymentLatestLookup(this@DirViewModel, invoice)
            } else api.invoice(invoice.id)
            val current = source?.withStornoLinks(state.invoices)
            // Only open invoices or advance invoices not imported from the named source accept
            // payments; a null lookup fails here too.
            require(
                current != null && current.acceptsPayments &&
                    current.docType in setOf("invoice", "advance_invoice") &&
                    current.importedFrom != "cebelca"
            ) { "Računa ni mogoče označiti kot plačanega. Osvežite ga." }
            // A storno in the loaded list referencing this invoice also blocks payments, even if
            // the re-read invoice still accepts them.
            require(state.invoices.none { it.reversesInvoiceId == current.id }) {
                "Račun ima storno in ne sprejema novih plačil."
            }
            // Example: with 50.00 open (openCents 5000), 1 to 5000 cents pass while 0 or 6000 fail
            // with the open amount in the message.
            require(amountCents in 1..current.openCents) {
                "Znesek plačila mora biti pozitiven in največ ${current.displayMoney(current.openCents)}."
            }
            val paid = if (state.mode == OperatingMode.Standalone) {
                withContext(Dispatchers.IO) {
                    addPaymentUpdate(this@DirViewModel, current, amountCents, paidOn, method, reference)
                }
            } else {
                // The session captured at the start must still be the current one before a receipt
                // for it is written.
                check(session == state.session) { "Prijava ali podjetje se je spremenilo." }
                val receipt = ManualReceipt(
                    session!!.org.id,
                    session.email,
                    state.market.countryCode,
                    current.id,
                    amountCents,
                    current.currency,
                    paidOn,
                    method,
                    reference.trim(),
                )
                // Stored before sending so an interrupted request can be checked later by recoverManualReceipt.
                receiptStore.save(receipt)
                // pendingReceipt makes the stored attempt visible on screen while the request
                // runs.
                setState(state.copy(pendingReceipt = receipt))
                val response = api.addPayment(receipt)
                // If the session, market or mode changed during the request, the receipt stays
                // stored for recovery instead of being cleared.
                check(receipt.belongsTo(state.session, state.market.countryCode) && state.mode != OperatingMode.Standalone) {
                    "Prijava ali podjetje se je spremenilo. Poskus ostaja shranjen."
                }
                receiptStore.clear(receipt)
                response
            }
            // Loading is not cleared here; the refresh that follows reloads the lists and settles
            // it.
            setState(
                state.copy(
                    selectedInvoice = paid,
                    message = "Plačilo ${paid.displayMoney(amountCents)} je zabeleženo.",
                    pendingReceipt = null,
                )
            )
            refresh()
        } catch (error: Exception) {
            fail(error)
        } finally {
            receiptBusy = false
        }
    }

    /**
     * Only for portal modes with a stored receipt for the current session and market; otherwise it
     * returns without any state change.
     */
    fun recoverManualReceipt() = viewModelScope.launch {
        if (state.loading || receiptBusy || state.mode == OperatingMode.Standalone) return@launch
        val receipt = receiptStore.load(state.session, state.market.countryCode) ?: return@launch
        receiptBusy = true
        setState(state.copy(loading = true, error = null, pendingReceipt = receipt))
        try {
            // Asks the portal whether this attempt was recorded; the result is used only if the
            // session and market are unchanged.
            val response = api.readPaymentRequest(receipt)
            check(receipt.belongsTo(state.session, state.market.countryCode) && state.mode != OperatingMode.Standalone) {
                "Prijava ali podjetje se je spremenilo."
            }
            // A receipt the portal has no record of is kept and marked uncertain.
            if (response.recorded) receiptStore.clear(receipt)
            else receiptStore.save(receipt.copy(absentConfirmed = true))
            setState(
                state.copy(
                    loading = false,
                    selectedInvoice = response.invoice.takeIf { state.selectedInvoice?.id == receipt.invoiceId }
                        ?: state.selectedInvoice,
                    message = if (response.recorded) "Portal je potrdil shranjeni prejem. Plačilo ni bilo ponovno poslano."
                    else "Portal ni našel prejema s to oznako. Lahko izrecno ponovite isti poskus ali opustite vnos.",
                    pendingReceipt = if (response.recorded) null else receipt.copy(absentConfirmed = true),
                )
            )
        } catch (error: Exception) {
            fail(error)
        } finally {
            receiptBusy = false
        }
    }

    // Resends a stored manual receipt that the portal reported as absent.
    fun retryManualReceipt(): Job = viewModelScope.launch {
        if (state.loading || receiptBusy || state.mode == OperatingMode.Standalone) return@launch
        val receipt = receiptStore.load(state.session, state.market.countryCode) ?: return@launch
        // A retry needs the portal's confirmation that the attempt is absent; an unchecked receipt
        // must go through recoverManualReceipt first.
        if (!receipt.absentConfirmed) return@launch
        if (state.session?.capabilities?.contains("invoice.write") != true) return@launch
        receiptBusy = true
        state = state.copy(loading = true, error = null)
        try {
            // absentConfirmed is reset before sending, so if this retry is interrupted too, the
            // portal must be asked again before another retry or a discard.
            val retry = receipt.copy(absentConfirmed = false)
            receiptStore.save(retry)
            state = state.copy(pendingReceipt = retry)
            val confirmed = api.addPayment(retry)
            // The original receipt is checked against the current session and market; a change
            // keeps the stored retry for recovery.
            if (!receipt.belongsTo(state.session, state.market.countryCode) || state.mode == OperatingMode.Standalone)
                throw IllegalStateException("Prijava ali podjetje se je spremenilo.")
            receiptStore.clear(retry)
            state = state.copy(loading = false,
                selectedInvoice = state.selectedInvoice?.takeIf { it.id == receipt.invoiceId }?.let { confirmed } ?: state.selectedInvoice,
                message = "Portal je potrdil prejem z isto oznako poskusa.", pendingReceipt = null)
            refresh()
        } catch (error: Exception) { fail(error) } finally { receiptBusy = false }
    }

    /**
     * Only a receipt the portal reported as absent can be discarded; one whose outcome is still
     * unknown is kept.
     */
    fun discardAbsentReceipt() { if (state.loading || receiptBusy || state.mode == OperatingMode.Standalone) return
        receiptStore.load(state.session, state.market.countryCode)?.takeIf { it.absentConfirmed }?.let {
            receiptStore.clear(it)
            state = state.copy(message = "Neposlani oziroma nepotrjeni vnos je opuščen. Zgodovina portala ostaja nespremenjena.", pendingReceipt = null)
        }
    }

    /**
     * In portal modes a stored receipt is recovered first instead of reloading payments; that runs
     * as its own coroutine and this one returns.
     */
    fun checkInvoicePayments(invoice: Invoice): Job = viewModelScope.launch {
        if (state.loading || receiptBusy) return@launch
        if (state.mode != OperatingMode.Standalone && state.pendingReceipt != null) { recoverManualReceipt(); return@launch }
        state = state.copy(loading = true, error = null)
        try {
            val current = if (state.mode == OperatingMode.Standalone) withContext(Dispatchers.IO) { checkInvoicePaymentsLookup(this@DirViewModel, invoice) }
                else api.invoice(invoice.id)
            // A null offline lookup closes the detail; the message tells whether payments come
            // from the phone or the portal.
            state = state.copy(loading = false, selectedInvoice = current?.withStornoLinks(state.invoices),
                message = if (state.mode == OperatingMode.Standalone) "Prikazana so plačila, zabeležena na tem telefonu." else "Plačila so osvežena s portala.")
            refresh()
        } catch (error: Exception) { fail(error) }
    }

    /**
     * Portal-only and needs invoice.write; otherwise returns silently. The invoice returned by the
     * fiscal call becomes the open one before the refresh.
     */
    fun retryFiscal(invoice: Invoice): Job = viewModelScope.launch {
        if (state.loading || state.mode == OperatingMode.Standalone ||
            state.session?.capabilities?.contains("invoice.write") != true) return@launch
        state = state.copy(loading = true)
        try { state = state.copy(selectedInvoice = api.fiscalizeInvoice(invoice.id), message = "FURS odgovor je osvežen."); refresh() }
        catch (error: Exception) { fail(error) }
    }

    /**
     * Deletes through the offline helper or the portal, closes the detail and reloads.
     */
    fun deleteInvoice(invoice: Invoice): Job = viewModelScope.launch {
        try {
            if (state.mode == OperatingMode.Standalone) withContext(Dispatchers.IO) { deleteInvoiceAction(this@DirViewModel, invoice) }
            else api.deleteInvoice(invoice.id)
            state = state.copy(selectedInvoice = null, message = "Osnutek je izbrisan.")
            refresh()
        } catch (error: Exception) { fail(error) }
    }

    /**
     * The first try covers validation and the save; a failure there stops before after and refresh
     * run. The second try reports exceptions thrown by the after callback.
     */
    fun savePartner(partner: Partner, after: () -> Unit): Job {
        return viewModelScope.launch {
            if (state.loading) return@launch
            state = state.copy(loading = true, error = null)
            try {
                require(partner.name.isNotBlank()) { "Vnesite ime stranke." }
                // Email is optional but must match Android's Patterns.EMAIL_ADDRESS when given.
                require(partner.email.isBlank() ||
                    Patterns.EMAIL_ADDRESS.matcher(partner.email).matches()) {
                    "E-naslov ni veljaven."
                }
                if (state.mode == OperatingMode.Standalone) {
                    withContext(Dispatchers.IO) { savePartnerOffline(partner) }
                } else {
                    api.savePartner(partner)
                }
            } catch (error: Exception) {
                fail(error)
                return@launch
            }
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

    /**
     * Deletes locally or on the portal, then reloads; errors go through fail.
     */
    fun deletePartner(partner: Partner): Job {
        return viewModelScope.launch {
            try {
                if (state.mode == OperatingMode.Standalone) {
                    withContext(Dispatchers.IO) { deletePartnerAction(this@DirViewModel, partner) }
                } else {
                    api.deletePartner(partner.id)
                }
                refresh()
            } catch (error: Exception) {
                fail(error)
            }
        }
    }

    /**
     * Same two-stage structure as savePartner: save errors stop early, callback errors are
     * reported separately.
     */
    fun saveItem(item: CatalogueItem, after: () -> Unit = {}): Job {
        return viewModelScope.launch {
            if (state.loading) return@launch
            state = state.copy(loading = true, error = null)
            try {
                if (state.mode == OperatingMode.Standalone) {
                    withContext(Dispatchers.IO) { saveItemOffline(item) }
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

    /**
     * Deletes locally or on the portal, then reloads.
     */
    fun deleteItem(item: CatalogueItem): Job {
        return viewModelScope.launch {
            try {
                if (state.mode == OperatingMode.Standalone) {
                    withContext(Dispatchers.IO) { deleteItemAction(this@DirViewModel, item) }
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
            bankDetailGeneration += 1
            val generation = bankDetailGeneration
            val origin = state.session?.org?.id
            try {
                val detail = api.bankDetail(id)
                if (generation != bankDetailGeneration || origin != state.session?.org?.id) return@launch
                ready(detail)
            } catch (error: Exception) {
                if (generation != bankDetailGeneration || origin != state.session?.org?.id) return@launch
                fail(error)
            }
        }
    }

    /**
     * Does nothing without bank.write. After the category is saved, the detail is reloaded through
     * loadBankDetail with its own generation, and the account data is refreshed.
     */
    fun setBankCategory(id: Long, category: String, ready: (BankDetail) -> Unit) = viewModelScope.launch {
        val capabilities = state.session?.capabilities ?: emptySet()
        if ("bank.write" !in capabilities) return@launch
        try {
            api.setBankCategory(id, category)
            loadBankDetail(id, ready)
            refresh()
        } catch (error: Exception) { fail(error) }
    }

    /**
     * Needs a session; without one fail shows the error. The evidence document goes to ready after
     * loading is cleared.
     */
    fun downloadBankEvidence(document: BankEvidence, ready: (ExportDocument) -> Unit) = viewModelScope.launch {
        val context = state.session
        if (context == null) {
            fail(IllegalStateException("Ni povezane seje."))
            return@launch
        }
        state = state.copy(loading = true, error = null)
        try {
            val evidence = api.bankEvidence(document)
            state = state.copy(loading = false, message = "Priloga ${evidence.label} je pripravljena.")
            ready(evidence)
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
        // The check above guarantees a session, so checkNotNull only restates it for the compiler.
        return checkNotNull(state.session).org.id
    }

    /**
     * Suspends and throws to the caller rather than through fail. The organisation is checked
     * before and after the request, so a result for a company the user has since left is rejected.
     */
    suspend fun businessReportOptions(): BusinessReportOptions {
        val organisation = reportCompany()
        val result = api.businessReportOptions(organisation)
        check(reportCompany() == organisation) { "Podjetje se je spremenilo. Ponovno odprite poročila." }
        return result
    }

    /**
     * Same before-and-after organisation check as businessReportOptions, for the report data
     * itself.
     */
    suspend fun businessReport(query: BusinessReportQuery): BusinessReportResult {
        val organisation = reportCompany()
        val result = api.businessReport(organisation, query)
        check(reportCompany() == organisation) { "Podjetje se je spremenilo. Ponovno odprite poročila." }
        return result
    }

    /**
     * Same organisation check around the report download; the caller gets the document or the
     * exception.
     */
    suspend fun downloadBusinessReport(query: BusinessReportQuery, format: String): ExportDocument {
        val organisation = reportCompany()
        val result = api.downloadBusinessReport(organisation, query, format)
        check(reportCompany() == organisation) { "Podjetje se je spremenilo. Ponovno odprite poročila." }
        return result
    }

    /**
     * Returns silently without export.read. Dates are trimmed before the request, and the
     * organisation snapshot rejects a document that arrives after a company switch.
     */
    fun downloadExport(
        format: ExportFormat, from: String, to: String,
        filters: ReportFilters = ReportFilters(), after: (ExportDocument) -> Unit,
    ) = viewModelScope.launch {
        if ("export.read" !in (state.session?.capabilities ?: emptySet())) {
            return@launch
        }
        val organisation = state.session?.org?.id
        state = state.copy(loading = true, error = null)
        try {
            val document = api.downloadExport(format, from.trim(), to.trim(), filters)
            check(state.session?.org?.id == organisation) { "Podjetje se je spremenilo. Ponovite izvoz v iz" + "branem podjetju." }
            state = state.copy(
                loading = false,
                message = "Izvoz ${format.label} je pripravljen.",
            )
            after(document)
        } catch (error: Exception) { fail(error) }
    }

    /**
     * The label is trimmed and uppercased, so " ab12 " is stored as "AB12", under device_org_0
     * when no session exists. withRegister then re-evaluates registration against the issuable
     * pairs.
     */
    fun saveDeviceLabel(value: String) {
        val organisationKey = state.session?.org?.id ?: 0L
        preferences.edit().putString(devicePreferenceKey(organisationKey), value.trim().uppercase()).apply()
        state = state.copy(
            cashRegisterDevice = value.trim().uppercase(),
            message = "Oznaka naprave je shranjena lokalno.",
        ).withRegister()
    }

    /** Reads this register's readiness again once its certificate was imported or removed on this phone. */
    fun registerCertificateChanged() {
        state = state.withRegister()
    }

    /**
     * Standalone only; in portal modes the settings belong to the portal, so an error is shown
     * instead.
     */
    fun saveInvoiceSettings(value: InvoiceSettings) = viewModelScope.launch {
        if (state.mode != OperatingMode.Standalone) {
            state = state.copy(error = "V povezanem načinu nastavitve izdajatelja urejate v portalu dIR 365.")
            return@launch
        }
        try {
            withContext(Dispatchers.IO) { saveInvoiceSettingsOffline(value) }
            // The saved settings become both the active and the standalone settings, and the local
            // summary marks settings as configured.
            state = state.copy(
                message = "Nastavitve računov so shranjene na telefonu.", vatRegistered = value.sellerVatRegistered,
                invoiceSettings = value, standaloneInvoiceSettings = value,
                localDataSummary = state.localDataSummary.copy(
                    settingsConfigured = true),
            )
        } catch (error: Exception) { fail(error) }
    }

    /**
     * Ignored while loading, during a migration or before settings were loaded. Needs
     * settings.write in portal modes.
     */
    fun savePortalInvoiceSettings(value: InvoiceSettings) = viewModelScope.launch {
        if (state.loading || state.migrationRunning || !state.settingsLoaded) return@launch
        if (state.mode == OperatingMode.Standalone || state.session?.capabilities?.contains("settings.write") != true) {
            setState(state.copy(error = "Za spreminjanje nastavitev podjetja potrebujete administratorske pravice."))
            return@launch
        }
        setState(state.copy(loading = true, error = null))
        try {
            // Validation happens before the upload; local settings remain untouched.
            validateInvoiceSettings(value)
            val saved = api.saveSettings(value)
            // The settings returned by the portal, not the submitted ones, become the active
            // settings and set vatRegistered.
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
        // Portal modes only, and only when the portal settings name a seller; otherwise it returns
        // silently. migrationRunning, not loading, marks the copy in progress.
        if (state.mode == OperatingMode.Standalone || state.invoiceSettings.sellerName.isBlank()) return@launch
        val settings = state.invoiceSettings
        setState(state.copy(error = null, migrationRunning = true))
        try {
            withContext(Dispatchers.IO) { copyPortalSettingsSave(this@DirViewModel, settings) }
            setState(state.copy(
                migrationRunning = false,
                standaloneInvoiceSettings = settings,
                localDataSummary = state.localDataSummary.copy(settingsConfigured = true),
                message = "Nastavitve portala so kopirane v samostojni profil na tem telefonu."
            ))
        } catch (error: Exception) {
            setState(state.copy(migrationRunning = false))
            fail(error)
        }
    }
    /** Explicit phone-to-portal upload of the standalone profile settings. */
    fun uploadPhoneSettingsToPortal() = viewModelScope.launch {
        // Same guards as savePortalInvoiceSettings, since this writes the same portal settings.
        if (state.loading || state.migrationRunning || !state.settingsLoaded) return@launch
        if (state.mode == OperatingMode.Standalone || state.session?.capabilities?.contains("settings.write") != true) {
            setState(state.copy(error = "Za prenos nastavitev na portal potrebujete administratorske pravice."))
            return@launch
        }
        // The local profile is read before migrationRunning is set; a profile without a seller
        // name is refused.
        val local = withContext(Dispatchers.IO) { offline.invoiceSettings() }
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
            setState(state.copy(migrationRunning = false))
            fail(error)
        }
    }

    /**
     * Copies local partners and catalogue items to the portal, each type only with its write
     * capability, and counts successes and failures per record.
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
        state = current.copy(loading = true, error = null)
        try {
            val (rawPartners, rawItems) = withContext(Dispatchers.IO) { standaloneMasterData() }
            // These lists grow with each record sent, so two equal local records are sent once and
            // later ones are matched against the first copy.
            val remotePartners = state.partners.toMutableList()
            val remoteItems = state.catalogue.toMutableList()
            var copiedPartners = 0
            var copiedItems = 0
            var errors = 0
            // Records the portal already has are skipped; the others are sent as new ones.
            if (canWritePartners) {
                // Records are sent one by one; a failing record increases errors and the loop
                // continues.
                rawPartners.forEach { local ->
                    if (remotePartners.any { StandaloneTransferPolicy.samePartner(local, it) }) return@forEach
                    runCatching {
                        // Zeroing the id sends the partner as a new record
                        // rather than an update of a portal record.
                        api.savePartner(local.copy(id = 0))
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
            // State is read again after the transfers, so the message is applied to the latest
            // state.
            val after = state
            val resultText = buildString {
                append("Preneseno na portal: $copiedPartners strank in $copiedItems postavk cenika.")
                if (errors > 0) append(" $errors zapisov ni bilo mogo\u010de prenesti.")
                // Example: two partners copied, no items and one failure give the counts 2 and 0
                // plus the sentence about 1 record not transferred.
                if (rawPartners.isEmpty() && rawItems.isEmpty()) append(" Lokalni imenik in cenik sta prazna.")
                append(" Lokalni ra\u010duni ostajajo nespremenjeni na telefonu.")
            }
            state = after.copy(loading = false, message = resultText)
            // Called directly in this coroutine, so the portal lists are reloaded before the job
            // completes.
            refreshOnline()
        } catch (error: Exception) {
            // loading is cleared before fail(error) runs, so the screen does not stay locked.
            state = state.copy(loading = false)
            fail(error)
        }
    }


    /**
     * Keys carry the mode prefix, so Standalone uses output_standalone_paper and so on, and a null
     * mode uses output_default_. loadOutputSettings reads the same keys.
     */
    fun saveOutputSettings(value: OutputSettings) {
        val prefix = outputPreferencePrefix(state.mode)
        preferences.edit()
            .putString("${prefix}paper", value.paper)
            .putInt("${prefix}copies", value.copies)
            .putString("${prefix}thermal_layout", value.thermalLayout)
            .putBoolean("${prefix}auto_open", value.autoOpenAfterIssue)
            .apply()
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

    /**
     * The settings argument lets a caller print with settings other than the saved ones; the
     * message names the printer or a generic Bluetooth printer.
     */
    fun printInvoice(invoice: Invoice, settings: OutputSettings = state.outputSettings): Job = viewModelScope.launch {
        state = state.copy(loading = true, error = null)
        try {
            printInvoiceNow(invoice, settings)
            state = state.copy(
                loading = false,
                message = "Ra\u010dun ${invoice.number} je poslan na ${settings.printerName.ifBlank { "Bluetooth tiskalnik" }}."
            )
        } catch (error: Exception) {
            fail(error)
        }
    }

    /**
     * Prints a fixed test invoice with one 1.00 line; an empty seller name is replaced so the
     * header is not blank.
     */
    fun testPrinter(settings: OutputSettings) = viewModelScope.launch {
        setState(state.copy(loading = true, error = null))
        try {
            ThermalPrinter.print(
                getApplication<Application>(),
                settings,
                Invoice(
                    number = "TEST",
                    status = "issued",
                    recipientName = "Preizkus dIR",
                    lines = listOf(InvoiceLine(description = "Preizkus termalnega tiskalnika", unitCents = 100L)),
                ),
                state.invoiceSettings.copy(sellerName = state.invoiceSettings.sellerName.ifBlank { "dIR" }),
            )
        } catch (error: Exception) {
            fail(error)
            return@launch
        }
        try {
            setState(state.copy(loading = false, message = "Preizkusni račun je poslan na tiskalnik."))
        } catch (error: Exception) {
            fail(error)
        }
    }

    /**
     * Enabling is refused in Standalone because sending needs a connected profile; disabling is
     * allowed in any mode.
     */
    fun setSupportScreenshotsEnabled(enabled: Boolean) {
        if (enabled && state.mode == OperatingMode.Standalone) {
            setState(state.copy(error = "Neposredno pošiljanje podpore zahteva prijavljen povezani profil."))
            return
        }
        preferences.edit().putBoolean("support_screenshots", enabled).apply()
        setState(state.copy(
            supportScreenshotsEnabled = enabled,
            message = if (enabled) "Gumb za varno pošiljanje posnetka je vključen." else "Gumb za posnetek je izključen.",
        ))
    }

    /**
     * Stores the flag and updates state for the screen to keep itself awake.
     */
    fun setKeepScreenAwake(enabled: Boolean) {
        preferences.edit().putBoolean("keep_screen_awake", enabled).apply()
        setState(state.copy(
            keepScreenAwake = enabled,
            message = if (enabled) "Zaslon bo med uporabo dIR ostal vključen." else "Uporabljena bo običajna časovna omejitev zaslona.",
        ))
    }

    /**
     * Checks permission first, then asks DeviceBehavior to apply the change; if that returns false
     * the preference and state stay unchanged.
     */
    fun setOverlayEnabled(enabled: Boolean) {
        val app = getApplication<Application>()
        if (enabled && !DeviceBehavior.canOverlay(app)) {
            setState(state.copy(error = "Android še ni dovolil prikaza dIR nad drugimi aplikacijami."))
            return
        }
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

    /**
     * Needs a portal session. supportScreenshotSending is used instead of loading, so other
     * actions stay available while the upload runs.
     */
    fun sendSupportScreenshot(screenshot: SupportScreenshot, surface: String) = viewModelScope.launch {
        if (state.mode == OperatingMode.Standalone || state.session == null) {
            setState(state.copy(error = "Posnetek lahko neposredno pošljete samo iz prijavljenega povezanega profila."))
            return@launch
        }
        setState(state.copy(supportScreenshotSending = true, error = null))
        try {
            // Diagnostic context sent along with the screenshot
            val context = listOf(
                "dIR 0.4.2 (35)",
                "mode=${state.mode?.name.orEmpty()}",
                "surface=$surface",
                "org=${state.session?.org?.id ?: 0}",
                "role=${state.session?.org?.role.orEmpty()}",
            ).joinToString("; ")
            val reference = api.uploadSupportScreenshot(screenshot, surface, context)
            setState(state.copy(
                supportScreenshotSending = false,
                message = "Posnetek je varno poslan podpori (potrdilo $reference).",
            ))
        } catch (error: Exception) {
            setState(state.copy(supportScreenshotSending = false))
            fail(error)
        }
    }

    /**
     * Only sets the error text; nothing is sent.
     */
    fun supportScreenshotCaptureFailed() {
        setState(state.copy(error = "Okno aplikacije še ni pripravljeno za posnetek. Poskusite znova."))
    }

    /**
     * Loads the PDF locally or from the portal by mode; a load failure stops before ready is
     * called.
     */
    fun prepareDocument(
        invoice: Invoice,
        ready: (File) -> Unit,
    ) = viewModelScope.launch {
        setState(state.copy(loading = true, error = null))
        val file = try {
            if (state.mode == OperatingMode.Standalone) {
                withContext(Dispatchers.IO) { invoicePdf(invoice) }
            } else {
                api.downloadAuthenticatedInvoicePdf(invoice.id, invoice.locale)
            }
        } catch (error: Exception) {
            fail(error)
            return@launch
        }
        // Loading is cleared before ready runs, so an exception thrown inside the callback is
        // reported through fail rather than leaving the screen stuck busy.
        try {
            setState(state.copy(loading = false))
            ready(file)
        } catch (error: Exception) {
            fail(error)
        }
    }

    /**
     * ready runs after loading is cleared; an exception from it is caught and reported through
     * fail.
     */
    fun prepareInvoiceEmail(invoice: Invoice, ready: (InvoiceEmailPreview) -> Unit) = viewModelScope.launch {
        // Email preview needs the backend; standalone mode does nothing.
        if (state.mode == OperatingMode.Standalone) return@launch
        state = state.copy(loading = true, error = null)
        try {
            val preview = api.invoiceEmailPreview(invoice.id, invoice.locale)
            state = state.copy(loading = false)
            ready(preview)
        } catch (error: Exception) {
            fail(error)
        }
    }

    fun sendInvoiceEmail(invoice: Invoice, confirmedRepeat: Boolean, preview: InvoiceEmailPreview) = viewModelScope.launch {
        if (state.mode == OperatingMode.Standalone) return@launch
        // Without a session the call returns silently before loading is set.
        val session = state.session ?: return@launch
        state = state.copy(loading = true, error = null)
        try {
            // The reviewed path: the portal's preview must still match and a repeat must be confirmed.
            val message = api.reviewedInvoiceEmail(session, invoice.id, invoice.locale, confirmedRepeat, preview)
            state = state.copy(loading = false, message = message)
        } catch (error: Exception) {
            fail(error)
        }
    }

    fun createInvoiceShare(invoice: Invoice, ready: (InvoiceShare) -> Unit) = viewModelScope.launch {
        if (state.mode == OperatingMode.Standalone) {
            // Standalone mode only reports an error and leaves loading alone, because no request
            // is started.
            state = state.copy(error = "QR-prenos potrebuje povezan profil. Samostojni PDF lahko pošljete kot priponko.")
            return@launch
        }
        state = state.copy(loading = true, error = null)
        try {
            // Loading is cleared before ready, so the screen is not left busy if the callback
            // throws.
            val share = invoiceShare(invoice)
            state = state.copy(loading = false, message = "Povezava velja, dokler portal dovoljuje deljenje dokumenta.")
            ready(share)
        } catch (error: Exception) {
            fail(error)
        }
    }

    /**
     * All work, including any state changes, happens in createAccessPassWork with this ViewModel
     * and the given arguments.
     */
    fun createAccessPass(
        invoice: Invoice,
        kind: AccessPassKind,
        title: String,
        licensePlate: String,
        includedMinutes: Int,
        extraHourCents: Long,
        ready: (AccessPass) -> Unit,
    ) = viewModelScope.launch {
        // The pass is kept in the offline store under the session's organisation (0 without one).
        createAccessPassWork(this@DirViewModel, invoice, kind, title, licensePlate, includedMinutes, extraHourCents, ready)
    }

    /**
     * A scanned pass QR resolves to the stored pass; other codes get a verdict (FindAccessPass.kt,
     * InspectQr.kt).
     */
    fun inspectQr(value: String, ready: (AccessPass?, QrInspection?) -> Unit) = viewModelScope.launch {
        inspectScannedQr(value, ready)
    }

    /**
     * A typed plate (or pass code) resolves to the stored pass of this kind; one of the other kind
     * counts as not found.
     */
    fun findAccessByPlate(value: String, kind: AccessPassKind, ready: (AccessPass?) -> Unit) = viewModelScope.launch {
        findAccessPass(value) { pass -> ready(pass?.takeIf { it.kind == kind }) }
    }

    /**
     * Only a New pass can enter; it moves to Inside with enteredAt set to the time supplied by the
     * update.
     */
    fun admitAccessPass(pass: AccessPass, ready: (AccessPass) -> Unit = {}) = updateAccessPass(pass, ready) { current, now ->
        require(current.state == AccessPassState.New) { "Prepustnica je že uporabljena (${current.state.label})." }
        current.copy(state = AccessPassState.Inside, enteredAt = now)
    }

    /**
     * Temporary exits are only for Event passes that are Inside; the break start time is recorded.
     */
    fun startAccessBreak(pass: AccessPass, ready: (AccessPass) -> Unit = {}) = updateAccessPass(pass, ready) { current, now ->
        require(current.kind == AccessPassKind.Event && current.state == AccessPassState.Inside) { "Začasni izhod trenutno ni dovoljen." }
        current.copy(state = AccessPassState.Break, breakStartedAt = now)
    }

    /**
     * Back from a break: Inside again, breakStartedAt reset to 0 and reentries raised by one, so 2
     * becomes 3.
     */
    fun returnFromAccessBreak(pass: AccessPass, ready: (AccessPass) -> Unit = {}) = updateAccessPass(pass, ready) { current, now ->
        require(current.kind == AccessPassKind.Event && current.state == AccessPassState.Break) { "Prepustnica ni na začasnem izhodu." }
        current.copy(
            state = AccessPassState.Inside,
            breakStartedAt = 0,
            reentries = current.reentries + 1,
        )
    }

    /**
     * Only an Inside pass can finish. A Parking pass with extraDueCents above 0 at that time moves
     * to PaymentDue, otherwise Closed; closedAt is set in both cases.
     */
    fun finishAccessPass(pass: AccessPass, ready: (AccessPass) -> Unit = {}) = updateAccessPass(pass, ready) { current, now ->
        require(current.state == AccessPassState.Inside) { "Prepustnice v tem stanju ni mogoče zaključiti." }
        val nextState = if (current.kind == AccessPassKind.Parking && current.extraDueCents(now) > 0) {
            AccessPassState.PaymentDue
        } else {
            AccessPassState.Closed
        }
        current.copy(state = nextState, closedAt = now)
    }

    /**
     * Standalone only; in portal modes a local payment is refused with an explanation.
     * refreshStandalone runs as its own coroutine, while this one sets the message and calls
     * ready.
     */
    fun recordParkingPayment(pass: AccessPass, ready: (AccessPass) -> Unit): Job = viewModelScope.launch {
        if (state.mode != OperatingMode.Standalone) {
            state = state.copy(error = "Spletno oziroma povezano doplačilo potrebuje strežniško plačilno sejo. Lokalnega plačila ne bom prikazal kot potrjeno na portalu.")
            return@launch
        }
        state = state.copy(loading = true, error = null)
        try {
            val saved = withContext(Dispatchers.IO) { savedParkingPayment(pass) }
            refreshStandalone()
            state = state.copy(
                loading = false,
                message = "Doplačilo je evidentirano z računom ${saved.surchargeInvoiceNumber}; izhod je dovoljen.",
            )
            ready(saved)
        } catch (error: Exception) {
            fail(error)
        }
    }

    /**
     * Shared path for pass transitions: the change is applied in the offline store on IO, the pass
     * list is reloaded for the current organisation, then the new state label is shown and ready
     * gets the updated pass.
     */
    private fun updateAccessPass(
        pass: AccessPass,
        ready: (AccessPass) -> Unit,
        update: (AccessPass, kotlin.Long) -> AccessPass,
    ): Job = viewModelScope.launch {
        state = state.copy(loading = true, error = null)
        try {
            val updated = withContext(Dispatchers.IO) { updateAccessPassOffline(pass, update) }
            refreshAccessPasses()
            state = state.copy(loading = false, message = "Prepustnica: ${updated.state.label}.")
            ready(updated)
        } catch (error: Exception) {
            fail(error)
        }
    }

    /**
     * Without a session passes are filtered by organisation 0, matching passes created without
     * one.
     */
    internal suspend fun refreshAccessPasses() {
        val organisationId = state.session?.org?.id ?: 0L
        val passes = withContext(Dispatchers.IO) {
            offline.accessPasses().filter { it.organisationId == organisationId }
        }
        state = state.copy(accessPasses = passes)
    }

    /**
     * Needs bank.write and no other action running. The open invoice is re-read so reconciled
     * payments show, then everything is reloaded in this coroutine.
     */
    fun runBankReconciliation(): Job = viewModelScope.launch {
        if (state.loading || !(state.session?.capabilities ?: emptySet()).contains("bank.write")) return@launch
        state = state.copy(loading = true, error = null)
        try {
            val message = api.runBankReconciliation()
            val selectedInvoice = state.selectedInvoice?.let { api.invoice(it.id) }
            state = state.copy(message = message, selectedInvoice = selectedInvoice)
            refreshOnline()
        } catch (error: Exception) {
            fail(error)
        }
    }

    /**
     * Needs a session with bank.write. The open invoice is re-read after the fetch, then
     * refreshOnline reloads the lists.
     */
    fun fetchBankMail(): Job = viewModelScope.launch {
        if (state.loading) return@launch
        val session = state.session ?: return@launch
        if ("bank.write" !in session.capabilities) return@launch
        state = state.copy(loading = true, error = null)
        try {
            val mail = api.fetchBankMail()
            val invoice = state.selectedInvoice?.let { api.invoice(it.id) }
            state = state.copy(
                selectedInvoice = invoice,
                message = mail
            )
            refreshOnline()
        } catch (error: Exception) {
            fail(error)
        }
    }

    /**
     * Needs production.write; the server's reply becomes the message before the reload.
     */
    fun finishProductionOrder(order: ProductionOrder): Job = viewModelScope.launch {
        if (state.loading) return@launch
        val session = state.session ?: return@launch
        if ("production.write" !in session.capabilities) return@launch
        state = state.copy(loading = true, error = null)
        try {
            state = state.copy(
                message = api.finishProductionOrder(order.id)
            )
            refreshOnline()
        } catch (error: Exception) {
            fail(error)
        }
    }

    /**
     * Same guards and flow as finishProductionOrder, for cancelling.
     */
    fun cancelProductionOrder(order: ProductionOrder): Job = viewModelScope.launch {
        if (state.loading) return@launch
        val session = state.session ?: return@launch
        if ("production.write" !in session.capabilities) return@launch
        state = state.copy(loading = true, error = null)
        try {
            state = state.copy(
                message = api.cancelProductionOrder(order.id)
            )
            refreshOnline()
        } catch (error: Exception) {
            fail(error)
        }
    }

    /**
     * A journaled production-admin.php write (saveBom, saveOrder) from the Normativi editor: on
     * success the message shows, the portal-owned lists are read again (the readback generation
     * moves) and after runs.
     */
    fun saveProductionPortalDraft(action: String, payload: org.json.JSONObject, message: String, after: (() -> Unit)?): Job = viewModelScope.launch {
        if (state.loading) return@launch
        if ("production.write" !in state.session?.capabilities.orEmpty()) return@launch
        state = state.copy(loading = true, error = null)
        try {
            api.productionRequest(action, payload)
            // portalReadbackGeneration moves so screens that read portal-owned lists know to read
            // them again.
            state = state.copy(message = message, portalReadbackGeneration = state.portalReadbackGeneration + 1)
            refreshOnline()
            after?.invoke()
        } catch (error: Exception) {
            fail(error)
        }
    }

    /**
     * Same as saveProductionPortalDraft with the saveOrder action.
     */
    fun createProductionOrderPortalDraft(payload: org.json.JSONObject, message: String, after: (() -> Unit)?): Job =
        saveProductionPortalDraft("saveOrder", payload, message, after)

    /**
     * Clears both the message and the error in one update.
     */
    fun consumeMessage() {
        state = state.copy(message = null, error = null)
    }

    /**
     * Portal modes only. The organisation and email captured here decide below whether the
     * recovered result still applies.
     */
    internal fun recoverPortalWrite(record: PortalWriteJournal.Record): Job = viewModelScope.launch {
        if (state.loading || state.mode == OperatingMode.Standalone) return@launch
        val recoveryOrgId = state.session?.org?.id
        val recoveryEmail = state.session?.email
        state = state.copy(loading = true, error = null)
        try {
            val text = api.recoverPortalWrite(record)
            // Drop the result if the session changed while the write was being recovered.
            if (state.session?.org?.id != recoveryOrgId ||
                state.session?.email != recoveryEmail) return@launch
            // When the journaled write targeted the invoice that is currently open, that invoice
            // is read again so the detail shows the recovered change.
            val entityId = record.payload.long("id")
            val refreshedInvoice = if (record.endpoint == "invoice-admin.php" &&
                entityId > 0 && state.selectedInvoice?.id == entityId) {
                api.invoice(entityId)
            } else null
            state = state.copy(
                selectedInvoice = refreshedInvoice ?: state.selectedInvoice,
                message = text,
                portalReadbackGeneration = state.portalReadbackGeneration + 1
            )
            refreshOnline()
        } catch (error: Exception) {
            fail(error)
        }
    }

    /**
     * Central error path for this class and its module helpers.
     */
    internal fun fail(error: Exception) {
        // Cancellation is rethrown so a cancelled coroutine stops instead of being shown as an
        // error.
        if (error is CancellationException) throw error
        // A request the server marks as obsolete returns here without touching state.
        if (error is ApiException && error.code == "request_obsolete") return
        // A 401 replaces the message with a session-expired text and sets loginRequired; this
        // function never clears loginRequired.
        val unauthorized = error is ApiException && error.status == 401
        state = state.copy(
            loading = false,
            error = if (unauthorized) "Seja je potekla. Prijavite se znova." else error.message ?: "Neznana napaka.",
            loginRequired = state.loginRequired || unauthorized,
        )
    }

    /**
     * Per-mode keys fall back to older unprefixed keys, then to defaults: A4 paper, receipt
     * layout, one copy, auto-open on, auto-print off. Copies are clamped, so a stored 5 becomes 3
     * and 0 becomes 1.
     */
    internal fun loadOutputSettings(mode: OperatingMode?): OutputSettings {
        val prefix = outputPreferencePrefix(mode)
        val printerAddress = preferences.getString(prefix + "printer_address", "")
        val printerName = preferences.getString(prefix + "printer_name", "")
        return OutputSettings(
            paper = preferences.getString(prefix + "paper", preferences.getString("output_paper", "A4")).orEmpty().ifBlank { "A4" },
            thermalLayout = preferences.getString(prefix + "thermal_layout", "receipt").orEmpty().ifBlank { "receipt" },
            copies = preferences.getInt(prefix + "copies", preferences.getInt("output_copies", 1)).coerceIn(1, 3),
            autoOpenAfterIssue = preferences.getBoolean(prefix + "auto_open", preferences.getBoolean("output_auto_open", true)),
            printerAddress = printerAddress.orEmpty(),
            printerName = printerName.orEmpty(),
            autoPrintAfterIssue = preferences.getBoolean(prefix + "auto_print", false),
        )
    }

    /**
     * The fit_a4 layout prints a full PDF: downloaded from the portal, or rendered locally with
     * the invoice's seller snapshot or the current settings.
     */
    private suspend fun printInvoiceNow(invoice: Invoice, settings: OutputSettings = state.outputSettings) {
        val context = getApplication<Application>()
        if (settings.thermalLayout == "fit_a4") {
            // Full-page layout: print a rendered PDF instead of the receipt format
            val pdf = if (state.mode != OperatingMode.Standalone) {
                api.downloadAuthenticatedInvoicePdf(invoice.id, invoice.locale)
            } else {
                withContext(Dispatchers.IO) {
                    NativeInvoicePdfRenderer.render(context, invoice, invoice.sellerSnapshot ?: state.invoiceSettings)
                }
            }
            ThermalPrinter.printPdf(context, settings, pdf)
            return
        }
        // A verification link is created only in portal modes with invoice.write; otherwise the
        // receipt is printed without it.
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

    /**
     * Asks the portal for a share of this invoice in its locale.
     */
    private suspend fun invoiceShare(invoice: Invoice): InvoiceShare =
        api.createInvoiceShare(invoice.id, invoice.locale)

    private fun outputPreferencePrefix(mode: OperatingMode?): String =
        "output_${mode?.name?.lowercase(Locale.ROOT) ?: "default"}_"

    /**
     * Includes the market country code and organisation id, so premise choices do not carry over
     * between markets or companies.
     */
    private fun preferredPairKey(orgId: Long): String =
        "preferred_pair_${state.market.countryCode}_$orgId"

    /**
     * Picks among issuable pairs: the pair saved on this phone, then the pair from the FURS
     * status, then the first issuable one; null when none is issuable.
     */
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
        return available.firstOrNull { it.premiseId == savedPremiseId && it.deviceId == savedDeviceId }
            ?: available.firstOrNull { it.premiseId == status.premiseId && it.deviceId == status.deviceId }
            ?: available.firstOrNull()
    }

    /**
     * Keyed by organisation id only, without the market code used by preferredPairKey.
     */
    private fun devicePreferenceKey(orgId: Long): String =
        "device_org_$orgId"

    // A register is registered once its device label names an issuable pair on the portal, and may
    // issue once its certificate is stored on this phone too.
    private fun DirState.withRegister(): DirState {
        val registered = cashRegisterDevice.isNotBlank() && premiseDevices.any { it.issuable && it.deviceId == cashRegisterDevice }
        // A null from CertificateVault.facts means no certificate is stored. hasCertificate and
        // cashRegisterReady both take ready, so both are false for an unregistered label even if a
        // certificate exists.
        val ready = registered && CertificateVault(getApplication()).facts() != null
        return copy(registered = registered, hasCertificate = ready, cashRegisterReady = ready)
    }

    /**
     * Used before portal settings uploads: a seller name is required, due days must be 0 to 365
     * and the default VAT rate 0 to 10_000 in the same units as vatBps.
     */
    private fun validateInvoiceSettings(value: InvoiceSettings) {
        require(value.sellerName.isNotBlank()) { "Naziv izdajatelja je obvezen." }
        require(value.invoiceDefaultDueDays in 0..365) { "Rok plačila mora biti med 0 in 365 dni." }
        require(value.invoiceDefaultVatBps in 0..10_000) { "Stopnja DDV ni veljavna." }
    }

    /**
     * Positional arguments: partner count, catalogue count, drafts, non-draft invoices, and
     * whether a seller name is set.
     */
    internal fun localDataSummary(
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
