/*
 * Renders the service-entry portal screen, which loads passes and events through `entryBootstrap`
 * and sends scanned QR pass tokens through `scanPass`. Every load and scan goes through `request`,
 * which keeps at most one call in flight using the shared `busy` flag and puts failures into
 * `error`. `reload` stamps `loadedGeneration` with the state's readback generation, and scans are
 * sent only while that stamp matches the current generation. `scanGeneration` is bumped on every
 * scanner open, scan and close, so a reply that arrives late cannot overwrite the shown result.
 */
package com.valmevia.dir.android

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Service-entry portal: reads passes and events via `entryBootstrap` and
 *  checks scanned QR pass tokens via `scanPass`. */
@Composable
fun PortalEntryScreen(state: DirState, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val transport = LocalPortalTransport.current
    val session = state.session
    // The API client is rebuilt whenever the organisation id or the transport changes, so calls
    // always target the current organisation.
    val api = remember(context, session?.org?.id, transport) { DirApi(context, session?.org?.id, transport) }
    // The event store is keyed by org id, email and market; without a session it uses org id 0 and
    // a key ending in "null".
    val events = remember(session?.org?.id, session?.email, state.market) {
        PortalEvents(context, session?.org?.id ?: 0L, "${state.market.countryCode}:${session?.email}")
    }
    val scope = rememberCoroutineScope()
    // A missing session or missing capabilities set yields false, so scanning stays disabled.
    val entryAllowed = session?.capabilities?.contains("service.write") == true
    // Saved draft fields seed the editable values below, so they reopen with what was last
    // entered.
    val passDraft = portalDraft(state, "workspace-admin.php", "createPass")
    val passes = remember { mutableStateOf(emptyList<JSONObject>()) }
    val rows = remember { mutableStateOf(emptyList<JSONObject>()) }
    val entryEventId = rememberSaveable { mutableStateOf(passDraft?.text("entryEventId").orEmpty()) }
    val busy = remember { mutableStateOf(false) }
    // -1 marks "nothing loaded yet" and is compared against `state.portalReadbackGeneration` to
    // decide whether a reload is due.
    val loadedGeneration = remember { mutableLongStateOf(-1L) }
    val error = remember { mutableStateOf<String?>(null) }
    val lastResult = remember { mutableStateOf("") }
    val scanToken = rememberSaveable { mutableStateOf("") }
    val transition = rememberSaveable { mutableStateOf("enter") }
    val scanning = remember { mutableStateOf(false) }
    val label = rememberSaveable { mutableStateOf(passDraft?.text("label").orEmpty()) }
    val holderName = rememberSaveable { mutableStateOf(passDraft?.text("holderName").orEmpty()) }
    // The draft stores cents, and `BigDecimal.valueOf(cents, 2)` shifts two decimal places; for
    // example 1250 becomes "12.50", and a missing draft gives "0.00".
    val priceCents = rememberSaveable { mutableStateOf(BigDecimal.valueOf(passDraft?.long("priceCents") ?: 0L, 2).toPlainString()) }
    val validFrom = rememberSaveable { mutableStateOf(passDraft?.text("validFrom").orEmpty()) }
    val validUntil = rememberSaveable { mutableStateOf(passDraft?.text("validUntil").orEmpty()) }
    val urlPayload = remember { mutableStateOf("") }
    // Each in-flight scan captures this counter, and any later scan, close or reopen increments
    // it, which makes older replies stale.
    val scanGeneration = remember { mutableIntStateOf(0) }

    // This effect reruns when the org, readback generation or loading flag changes. It waits while
    // a call is running, skips while the state is loading, and it also skips when this generation
    // is already loaded.
    LaunchedEffect(session?.org?.id, state.portalReadbackGeneration, state.loading) {
        snapshotFlow { busy.value }.first { !it }
        if (state.loading) return@LaunchedEffect
        if (loadedGeneration.longValue == state.portalReadbackGeneration) return@LaunchedEffect
        request(state, scope, busy, error) { reloadPortalEntry(api, state, passes, rows, loadedGeneration) }
    }

    // While scanning, the scanner replaces the whole screen, and the early `return` keeps the list
    // from composing underneath it.
    if (scanning.value) {
        QrScannerView(
            onCode = { token ->
                scanning.value = false
                scan(entryAllowed, state, busy, entryEventId, loadedGeneration, scanGeneration, api, events, transition, lastResult, scanToken, passes, rows, scope, error, token)
            },
            onClose = { scanning.value = false; scanGeneration.intValue += 1 },
            modifier = modifier,
        )
        return
    }

    // The bottom padding of 100dp leaves room below the last pass.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 100.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            PortalEntryHeader(
                state, scope, api, events, entryAllowed, busy, loadedGeneration, scanning, transition,
                scanToken, lastResult, entryEventId, error, passes, rows,
                label, holderName, priceCents, validFrom, validUntil, urlPayload, scanGeneration,
            )
        }
        // Pass ids are used as lazy-list keys, so they must be unique; a duplicate id makes the
        // list throw.
        items(passes.value, key = { it.long("id") }) { PassRow(it) }
    }
    // The link dialog shows while `urlPayload` is non-empty, and dismissing it clears the payload.
    if (urlPayload.value.isNotEmpty()) {
        PortalLinkDialog(urlPayload.value) { urlPayload.value = "" }
    }
}

/**
 * Connects the panel to the screen state: refresh runs `reload` through `request`, choosing a
 * transition sets the direction for later scans, and opening the scanner bumps `scanGeneration` so
 * that any pending reply goes stale.
 */
@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.PortalEntryHeader(
    state: DirState,
    scope: kotlinx.coroutines.CoroutineScope,
    api: DirApi,
    events: PortalEvents,
    entryAllowed: Boolean,
    busy: MutableState<Boolean>,
    loadedGeneration: androidx.compose.runtime.MutableLongState,
    scanning: MutableState<Boolean>,
    transition: MutableState<String>,
    scanToken: MutableState<String>,
    lastResult: MutableState<String>,
    entryEventId: MutableState<String>,
    error: MutableState<String?>,
    passes: MutableState<List<JSONObject>>,
    rows: MutableState<List<JSONObject>>,
    label: MutableState<String>,
    holderName: MutableState<String>,
    priceCents: MutableState<String>,
    validFrom: MutableState<String>,
    validUntil: MutableState<String>,
    urlPayload: MutableState<String>,
    scanGeneration: androidx.compose.runtime.MutableIntState,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PortalEntryItemContent(
            state, scope, api, entryEventId, entryAllowed, transition, scanToken, label, holderName, priceCents,
            validFrom, validUntil, events, busy, error, lastResult, passes, rows, loadedGeneration, scanGeneration,
            urlPayload, scanning,
        )(this@PortalEntryHeader)
    }
}

/** A scanned or typed code, sent as `scanPass` with the chosen transition for the chosen event. */
internal fun scan(
    entryAllowed: Boolean,
    state: DirState,
    busy: MutableState<Boolean>,
    entryEventId: MutableState<String>,
    loadedGeneration: androidx.compose.runtime.MutableLongState,
    scanGeneration: androidx.compose.runtime.MutableIntState,
    api: DirApi,
    events: PortalEvents,
    transition: MutableState<String>,
    lastResult: MutableState<String>,
    scanToken: MutableState<String>,
    passes: MutableState<List<JSONObject>>,
    rows: MutableState<List<JSONObject>>,
    scope: kotlinx.coroutines.CoroutineScope,
    error: MutableState<String?>,
    token: String,
) {
    scanToken.value = token
    scanGeneration.intValue += 1
    val generation = scanGeneration.intValue
    if (entryAllowed && !busy.value && !state.loading && entryEventId.value.isNotBlank() &&
        loadedGeneration.longValue == state.portalReadbackGeneration
    ) {
        // If the event id is not numeric, `toLong` throws inside `request`, and that
        // exception's message becomes `error`.
        request(state, scope, busy, error) {
            val body = JSONObject().put("scanToken", token)
                .put("transition", transition.value)
                .put("expectedEventId", entryEventId.value.toLong())
            // `prepare` runs before the network call and `complete` runs after it; if
            // the call throws, `complete` is skipped.
            val prepared = events.prepare("scanPass", body)
            val reply = api.workspaceRequest("scanPass", state.installationId, prepared)
            events.complete("scanPass", body)
            // Only the latest scan may update the shown result.
            if (generation == scanGeneration.intValue) {
                // For example, an accepted reply with `replayed` true and state
                // "inside" shows the accepted text, then "inside", then the replay
                // note; a rejected reply shows its `reason` instead.
                lastResult.value = if (reply.bool("accepted")) {
                    val replayed = if (reply.bool("replayed")) " · ponovljen isti dogodek" else ""
                    "Sprejeto · ${reply.text("state")}$replayed"
                } else "Zavrnjeno · ${reply.text("reason")}"
                // The token is cleared only if no newer scan has replaced it.
                if (scanToken.value == token) scanToken.value = ""
            }
            // The list reloads after every scan, even a stale one, so pass balances
            // and states reflect the server.
            reloadPortalEntry(api, state, passes, rows, loadedGeneration)
        }
    }
}

@Composable
private fun PassRow(pass: JSONObject) {
    // `balanceCents` is read as a string; a blank, missing or non-numeric value shows as 0.
    val remaining = pass.optString("balanceCents").ifBlank { "0" }.toLongOrNull() ?: 0L
    // A pass counts as live only when `isActive` is true and the status text is exactly "active".
    val live = pass.bool("isActive") && pass.text("status") == "active"
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(40.dp).clip(CircleShape).background(Brush.linearGradient(listOf(PortalColors.accent, Color(0xFF9C7BF2)))), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Sensors, null, tint = Color.White)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) { Text(pass.text("label"), fontWeight = FontWeight.SemiBold); Text("${eur(remaining)} · ${if (live) "aktivna" else "ni aktivna"}", color = PortalColors.muted, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) }
        Icon(Icons.Filled.Sensors, null, tint = if (live) PortalColors.success else PortalColors.faint)
    }
    HorizontalDivider(thickness = 0.5.dp, color = PortalColors.faint)
}

@Composable
fun PortalLinkDialog(link: String, close: () -> Unit) {
    val context = LocalContext.current
    // Nothing is composed for links that `PortalInput.publicUrl` rejects, so neither the QR code
    // nor the intents are built for them.
    if (!PortalInput.publicUrl(link)) {
        return
    }
    // The QR bitmap is regenerated only when the link changes, not on every recomposition.
    val bitmap = remember(link) { qrBitmap(link, 520) }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(close) { Text("Zapri") } },
        dismissButton = {
            TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }) { Text("Odpri") }
        },
        title = { Text("Javna povezava") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Image(bitmap.asImageBitmap(), "Strankina povezava", Modifier.fillMaxWidth().aspectRatio(1f))
                Text("Povezava prikaže stanje na portalu. Plačilo potrdi portal.")
                // Sharing wraps a plain-text `ACTION_SEND` in a chooser, so the user picks the
                // target app.
                TextButton({
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, link),
                            "Pošlji povezavo",
                        ),
                    )
                }) { Text("Deli") }
            }
        },
    )
}

/**
 * Starts `body` on `scope` unless a call is already running or the state is loading; in that case
 * the request is dropped, not queued.
 */
internal fun request(
    state: DirState,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    body: suspend () -> Unit,
) {
    if (busy.value || state.loading) return
    // `busy` is set before launching so that a second tap in the same frame is rejected by the
    // guard above.
    busy.value = true
    error.value = null
    scope.launch {
        try {
            body()
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so the coroutine stops normally; it is not shown to the
            // user as an error.
            throw cause
        } catch (cause: Exception) {
            error.value = cause.message ?: "Neznana napaka."
        } finally {
            // `busy` is cleared on success, failure and cancellation alike, so the screen never
            // stays locked.
            busy.value = false
        }
    }
}

internal suspend fun reloadPortalEntry(
    api: DirApi,
    state: DirState,
    passes: MutableState<List<JSONObject>>,
    rows: MutableState<List<JSONObject>>,
    loadedGeneration: androidx.compose.runtime.MutableLongState,
) {
    val response = api.workspaceRequest("entryBootstrap", state.installationId)
    // A reply without `passes` throws here, leaving the old lists and generation in place and
    // reporting the failure through `request`.
    passes.value = response.getJSONArray("passes").objects()
    // `events` is optional, and a missing array becomes an empty list.
    rows.value = response.optJSONArray("events")?.objects().orEmpty()
    // The generation is stamped only after both lists are updated, so a failed reload leaves the
    // generation unmatched and allows another attempt.
    loadedGeneration.longValue = state.portalReadbackGeneration
}
