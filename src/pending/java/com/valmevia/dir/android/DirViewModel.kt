package com.valmevia.dir.android

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.launch

class DirViewModel(
    application: Application,
) : AndroidViewModel(application) {
    internal val api = DirApi(application)
    internal val offline = OfflineStore(application)
    private val receiptStore = ManualReceiptStore(application)
    private val preferences = application.getSharedPreferences("dir_profile", Context.MODE_PRIVATE)
    /**
     * The ID is generated only when none is stored and is saved right away, so the same
     * installation ID is reused on every later launch.
     */
    private val installationId = preferences.getString("installation_id", null) ?: UUID.randomUUID().toString()
        .also { preferences.edit().putString("installation_id", it).apply() }
    /**
     * An unknown stored workspace name falls back to Invoicing instead of throwing from valueOf.
     */
    private val savedWorkspace = preferences.getString("workspace", null)
        ?.let { runCatching { DeviceWorkspace.valueOf(it) }.getOrNull() }
        ?: DeviceWorkspace.Invoicing

    private var refreshGeneration = 0L

    private var detailGeneration = 0L

    private var bankDetailGeneration = 0L

    private var receiptBusy = false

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

    var state: DirState
        get() = stateHolder.value
        internal set(value) { stateHolder.value = value }

    init {
        val savedMode = preferences.getString("mode", null)
            ?.let { runCatching { OperatingMode.valueOf(it) }.getOrNull() }
        // The stored overlay flag is honoured only if the overlay can still be shown. If it can't,
        // the flag is cleared so later reads of the preference also report it off.
        if (state.overlayEnabled) DeviceBehavior.setOverlay(application, true)
        else if (preferences.getBoolean("overlay_enabled", false)) {
            preferences.edit().putBoolean("overlay_enabled", false).apply()
        }
        // Without a saved mode, booting ends here. Otherwise activate decides when booting ends.
        if (savedMode == null) state = state.copy(booting = false)
        else activate(savedMode)
    }

    fun chooseMode(mode: OperatingMode) {
        if (state.loading || receiptBusy) return
        // Re-choosing the current mode skips the taxi check, so it only re-activates and never
        // blocks.
        if (mode != state.mode && rejectActiveTaxiChange()) return
        preferences.edit().putString("mode", mode.name).apply()
        activate(mode)
    }

    fun resetMode() {
        if (state.loading || receiptBusy || rejectActiveTaxiChange()) return
        refreshGeneration += 1
        detailGeneration += 1
        api.bindCompany(null)
        preferences.edit().remove("mode").apply()
        // State is rebuilt from scratch with no mode or session, keeping only the
        // preference-backed settings, workspace and installation ID.
        state = DirState(
            booting = false,
            market = api.market,
            supportScreenshotsEnabled = preferences.getBoolean("support_screenshots", false),
            keepScreenAwake = preferences.getBoolean("keep_screen_awake", false),
            overlayEnabled = preferences.getBoolean("overlay_enabled", false) &&
                DeviceBehavior.canOverlay(getApplication<Application>()),
            workspace = savedWorkspace,
            installationId = installationId,
        )
    }

    fun selectWorkspace(workspace: DeviceWorkspace) {
        if (state.loading || receiptBusy) return
        preferences.edit().putString("workspace", workspace.name).apply()
        state = state.copy(selectedInvoice = null, pendingAccessCode = null, workspace = workspace)
    }

    fun selectMarket(value: DirMarket) {
        // An unavailable market only reports an error. The current market and data stay untouched.
        if (!value.available) {
            state = state.copy(
                error = "${value.countryName} še ni na voljo. Trenutno vsi podatki uporabljajo ${DirBrand.defaultMarket.domain}.",
            )
            return
        }
        // Reselecting the current market would otherwise wipe the session and loaded lists.
        if (value == state.market) return
        api.selectMarket(value)
        val mode = state.mode
        // The session is dropped with the market, so every mode except Standalone must log in
        // again.
        state = state.copy(
            market = value,
            session = null,
            needsLogin = mode != null && mode != OperatingMode.Standalone,
            companies = emptyList(),
            invoices = emptyList(),
            selectedSupplier = null,
            suppliers = emptyList(),
            rides = emptyList(),
            selectedInvoice = null,
            warning = "Podatkovna država je ${value.countryName} · ${value.domain}.",
        )
        when (mode) {
            OperatingMode.Standalone -> refreshStandalone()
            null -> {}

            else -> activate(mode)
        }
    }

    fun receiveAccessCode(value: String?) {
        if (value == null || AccessPassPolicy.tokenFromQr(value) == null) return
        state = state.copy(pendingAccessCode = value)
        // Signs in with the scanned access pass
        viewModelScope.launch {
            // The token is parsed again because the check above only proved it parses. The launch
            // block needs the value itself.
            val token = AccessPassPolicy.tokenFromQr(value) ?: return@launch
            try {
                val restored = api.redeemAccessPass(token)
                api.bindCompany(restored.org.id)
                state = acceptedSession(restored)
                refreshOnline()
            } catch (failure: Exception) {
                fail(failure)
            }
        }
    }

    fun consumePendingAccessCode() {
        state = state.copy(pendingAccessCode = null)
    }

    private fun acceptedSession(session: Session): DirState = state.withPortalSession(session)

    private fun activate(mode: OperatingMode) {
        // An existing session is kept, so switching modes while signed in skips the login prompt.
        val needsLogin = mode != OperatingMode.Standalone && state.session == null
        state = state.copy(
            booting  = true,
            mode = mode,
            needsLogin = needsLogin,
            error = null,
        )
        if (mode == OperatingMode.Standalone) {
            refreshStandalone()
            return
        }
        val remembered = api.sessionCookie
        // Without a remembered cookie there is nothing for whoAmI to restore, so the login prompt
        // shows without a network call.
        if (remembered.isNullOrBlank()) {
            state = state.copy(booting = false, session = null, needsLogin = true)
            return
        }
        viewModelScope.launch {
            try {
                val restored = api.whoAmI()
                api.bindCompany(restored.org.id)
                state = acceptedSession(restored)
                refreshOnline()
            } catch (expired: ApiException) {
                state = state.copy(
                    booting = false,
                    session = if (expired.status == 401) null else state.session,
                    needsLogin = state.session == null || expired.status == 401,
                    error = expired.message.takeUnless { expired.status == 401 },
                )
            }
        }
    }

    fun login(email: String, password: String) = viewModelScope.launch {
        state = state.copy(booting = true, error = null)
        try {
            val restored = api.login(email, password)
            api.bindCompany(restored.org.id)
            state = acceptedSession(restored)
            refreshOnline()
        } catch (rejected: ApiException) {
            // A 401 with no session is a bad credential. It stays on the login screen, and a blank
            // message is replaced with a default. A 401 while a session exists goes through fail
            // instead.
            if (rejected.status == 401 && state.session == null) {
                state = state.copy(
                    booting = false,
                    needsLogin = true,
                    error = rejected.message.ifBlank { "E-naslov ali geslo ni pravilno." },
                )
            } else fail(rejected)
        } catch (failure: Exception) {
            fail(failure)
        }
    }

}
