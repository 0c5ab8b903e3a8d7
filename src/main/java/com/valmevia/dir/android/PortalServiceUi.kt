/*
 * Shows a Compose screen that lists either parking bookings or guide, caddy and tutor jobs from
 * the portal's "bootstrap" service reply, and lets a user create entries, run legs and settle
 * payment. The reply is stored in root, filtered into items, and the chosen row's id in selected
 * picks record, which fills the detail fields. Every write goes through mutate, which runs inside
 * request so only one call is in flight, and always ends with reload. Writes are allowed only
 * while readbackSeen equals state.portalReadbackGeneration, so a fresh bootstrap must finish after
 * each generation change.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun PortalServiceScreen(
    state: DirState,
    vm: DirViewModel,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val transport = LocalPortalTransport.current
    // A new DirApi is built whenever the context, transport or organisation id changes, so
    // switching organisation never reuses a client bound to the old one.
    val api = remember(context, transport, state.session?.org?.id) {
        DirApi(context, state.session?.org?.id, transport)
    }
    val events = remember(state.session?.org?.id, state.session?.email, state.market) {
        // Keyed on organisation, email and market; with no session the id falls back to 0L, and
        // the string template writes a null email as the literal text "null" after the colon.
        PortalEvents(context, state.session?.org?.id ?: 0L, "${state.market.countryCode}:${state.session?.email}")
    }
    val scope = rememberCoroutineScope()
    val parking = state.workspace == DeviceWorkspace.Park
    // The draft may be null, so every seeded field below falls back to an empty or default value;
    // its action name follows the workspace, like the create call in the form.
    val setup = portalDraft(state, "service-admin.php", if (parking) "createParking" else "saveJob")
    // True only when a session exists and its capability set contains "service.write"; a null
    // session or null set gives false.
    val writable = state.session?.capabilities?.contains("service.write") == true
    var root by remember { mutableStateOf<JSONObject?>(null) }
    var busy by remember { mutableStateOf(false) }
    // -1 means no bootstrap has been recorded by this composition; while it differs from the
    // current generation, the effect below reloads and every write button stays disabled.
    var readbackSeen by remember { mutableLongStateOf(-1L) }
    var error by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf("") }
    // selected and the form fields survive recreation, but root and readbackSeen are plain
    // remembered state, so after recreation the list is empty until the effect reloads it.
    var selected by rememberSaveable { mutableLongStateOf(0L) }
    var customer by rememberSaveable { mutableStateOf(setup?.text("customerName").orEmpty()) }
    // Id fields hold digit strings and default to "0" when the draft is missing or blank; the form
    // sends them as strings without converting them.
    var customerId by rememberSaveable { mutableStateOf(setup?.text("customerId").orEmpty().ifBlank { "0" }) }
    var title by rememberSaveable { mutableStateOf(setup?.text("dropoff").orEmpty()) }
    var meeting by rememberSaveable { mutableStateOf(setup?.text("meetingPoint").orEmpty()) }
    var price by rememberSaveable { mutableStateOf("0.00") }
    var contract by rememberSaveable { mutableStateOf("0") }
    var driverId by rememberSaveable { mutableStateOf("0") }
    var clubId by rememberSaveable { mutableStateOf("0") }
    var zoneId by rememberSaveable { mutableStateOf(setup?.text("zoneId").orEmpty().ifBlank { "0" }) }
    var machineId by rememberSaveable { mutableStateOf(setup?.text("vehicleRegistration").orEmpty()) }
    var minutes by rememberSaveable { mutableStateOf(setup?.text("minutes").orEmpty().ifBlank { "60" }) }
    // Keyed on selected, so picking another row resets both to "0" before the effect that reads
    // the record fills them in.
    var seconds by rememberSaveable(selected) { mutableStateOf("0") }
    var distance by rememberSaveable(selected) { mutableStateOf("0") }
    var link by remember { mutableStateOf("") }
    var settleConfirm by remember { mutableStateOf(false) }
    var paymentMethod by rememberSaveable { mutableStateOf("cash") }

    // Runs one portal call at a time; a failure is shown as the error message.
    fun request(block: suspend () -> Unit) {
        // A click made while a call runs or the app is loading is dropped, not queued.
        if (busy || state.loading) return
        busy = true
        error = null
        scope.launch {
            try {
                block()
            } catch (cause: CancellationException) { throw cause } catch (cause: Exception) {
                error = cause.message ?: "Neznana napaka."
            } finally {
                // Runs on success, failure and cancellation, so busy can never stay stuck at true.
                busy = false
            }
        }
    }

    suspend fun reload() {
        // Replaces the whole reply; the generation is recorded only after the request returns, so
        // a failed reload leaves writes blocked.
        root = api.serviceRequest("bootstrap")
        readbackSeen = state.portalReadbackGeneration
    }

    fun mutate(action: String, fields: JSONObject) {
        request {
            // check throws IllegalStateException with this message, which request then shows as
            // the error.
            check(writable) { "Za spremembe potrebujete service.write." }
            check(readbackSeen == state.portalReadbackGeneration) { "Najprej osve\u017eite register." }
            // Only the three leg actions go through events: the prepared object is what is sent,
            // complete gets the original fields, and complete runs only when the request did not
            // throw.
            val idempotent = action in setOf("startLeg", "stopLeg", "updateLeg")
            val prepared = if (idempotent) events.prepare(action, fields) else fields
            val response = api.serviceRequest(action, prepared)
            if (idempotent) events.complete(action, fields)
            // A payment URL that passes PortalInput.publicUrl sets link, which opens the link
            // dialog further down.
            response.optJSONObject("payment")?.text("publicUrl")?.takeIf(PortalInput::publicUrl)?.let { link = it }
            // An invoice id above zero makes the view model open that invoice.
            if (response.long("invoiceId") > 0L) vm.openInvoice(response.long("invoiceId"))
            // After a create, the new row is selected and the entry fields are cleared; price,
            // driver, club, zone, vehicle and minutes keep their values for the next entry.
            if (action == "saveJob" || action == "createParking") {
                selected = response.long("id")
                customer = ""; customerId = "0"; title = ""; meeting = ""; contract = "0"
                seconds = "0"; distance = "0"
            }
            // Reloads last so the list and readbackSeen reflect the write; a failing reload shows
            // its error even though the write itself succeeded.
            reload()
        }
    }

    // Re-runs when organisation, generation or loading changes, and waits for a running request to
    // end. For example, if the generation moves from 3 to 4 while readbackSeen is 3, one reload
    // runs, records 4 and re-enables the buttons.
    LaunchedEffect(state.session?.org?.id, state.portalReadbackGeneration, state.loading) {
        snapshotFlow { busy }.first { !it }
        if (!state.loading && readbackSeen != state.portalReadbackGeneration) {
            request { reload() }
        }
    }

    val jobs = root?.optJSONArray("jobs")?.objects().orEmpty()
    val parkingRows = root?.optJSONArray("parking")?.objects().orEmpty()
    // Parking shows every parking row; otherwise only jobs whose serviceKind is guide, caddy or
    // tutor are listed, and any other kind is hidden.
    val items = if (parking) parkingRows else jobs.filter { it.text("serviceKind") in setOf("guide", "caddy", "tutor") }
    // Null when the selected id is not in the current list, for example before the first load or
    // after switching workspace; the detail section then shows a prompt instead.
    val record = items.firstOrNull { it.long("id") == selected }
    // Keyed on updatedAt as well, so a server change to the chosen record reloads duration and
    // distance and overwrites unsaved edits; blank values become "0".
    LaunchedEffect(selected, record?.text("updatedAt")) {
        seconds = record?.text("durationSeconds").orEmpty().ifBlank { "0" }
        distance = record?.text("distanceM").orEmpty().ifBlank { "0" }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 100.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The whole screen is a single lazy item, so rows in it are not recycled individually.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(if (parking) "Parkirišče" else "Vodenja in storitve", fontWeight = FontWeight.SemiBold)
                error?.let { Text(it, color = Color.Red) }
                if (items.isEmpty()) {
                    // While loading, the loading text replaces the empty-list message.
                    Text(
                        if (state.loading) "Nalagam spletne podatke."
                        else if (parking) "Ni parkirnih stojnin."
                        else "Ni vodenj, pogona, trenerjev ali drugih storitev.",
                        fontSize = 13.sp,
                    )
                }
                items.forEach { row ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { selected = row.long("id"); customer = row.text("customerName").orEmpty() },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(row.text("customerName") ?: "Gost", fontWeight = FontWeight.SemiBold, maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                            Text(if (parking) row.text("vehicleRegistration") ?: "Stroj ni določen" else row.text("serviceKind").orEmpty(),
                                fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        Text(row.text("status").orEmpty(), fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    }
                }
                Text(if (parking) "Uredi stojnino" else "Uredi vodenje ali storitev", fontWeight = FontWeight.SemiBold)
                if (!writable) Text("Za nastavljanje storitev potrebujete service.write.", fontSize = 13.sp)
                OutlinedTextField(customer, { customer = it }, label = { Text("Gost") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // Digit filters strip any other character, so typing "12a3" leaves "123"; a field
                // can still be emptied to "".
                OutlinedTextField(customerId, { customerId = it.filter(Char::isDigit) }, label = { Text("Obstoječi ID gosta (opcijsko)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                if (!parking) {
                    OutlinedTextField(title, { title = it }, label = { Text("Kje naj gost pobere?") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(meeting, { meeting = it }, label = { Text("Dogovorjeno srečanje (opcijsko)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
                if (parking) {
                    OutlinedTextField(machineId, { machineId = it }, label = { Text("Stroj, skuter ali registracija") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(minutes, { minutes = it.filter(Char::isDigit) }, label = { Text("Trajanje rezervacije (minute)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
                OutlinedTextField(zoneId, { zoneId = it.filter(Char::isDigit) }, label = { Text(if (parking) "Parkirna cona" else "Parkirna cona (opcijsko)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(driverId, { driverId = it.filter(Char::isDigit) }, label = { Text("Strežnik ali trener (opcijsko)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(clubId, { clubId = it.filter(Char::isDigit) }, label = { Text("Klub (opcijsko)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(contract, { contract = it.filter(Char::isDigit) }, label = { Text("Pogodba (opcijsko)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // Enablement mirrors the checks in mutate; those checks still catch state that
                // changes between composition and the click.
                Button(
                    onClick = {
                        mutate(
                            if (parking) "createParking" else "saveJob",
                            JSONObject()
                                .put("customerName", customer)
                                .put("customerId", customerId)
                                .put("scheduledAt", "")
                                .put("pickup", "")
                                .put("dropoff", title)
                                .put("meetingPoint", meeting)
                                .put("clubId", clubId)
                                .put("contractId", contract)
                                .put("zoneId", zoneId)
                                .put("vehicleRegistration", machineId)
                                .put("minutes", minutes)
                                .put("driverUserId", driverId)
                                .put("priceCents", "0")
                                .put("acceptanceStatus", "not_required")
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && writable && readbackSeen == state.portalReadbackGeneration,
                ) { Text(if (parking) "Dodaj stojnino" else "Shrani vodenje ali storitev") }
                // Leg controls need a chosen record, and parking rows get none.
                if (record == null) {
                    Text(if (parking) "Za zaključek parkirnega stroja najprej izberite rezervacijo." else "Izberite vodenje ali storitev za vodilo, zaključek in plačilo.", fontSize = 13.sp)
                } else {
                    Text("${record.text("customerName") ?: "Gost"} · ${record.text("status")}", fontWeight = FontWeight.SemiBold)
                    if (!parking) {
                        // The note is plain remembered state, so recreation loses it; the start
                        // and stop calls both send it.
                        OutlinedTextField(note, { note = it }, label = { Text("Opomba") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        Button(
                            {
                                mutate(
                                    "startLeg",
                                    JSONObject()
                                        .put("jobId", selected)
                                        .put("note", note),
                                )
                            },
                            enabled = !busy && writable && readbackSeen == state.portalReadbackGeneration,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Start vožnje do gosta") }
                        OutlinedTextField(seconds, { seconds = it.filter(Char::isDigit) }, label = { Text("Trajanje (sekunde)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(distance, { distance = it.filter(Char::isDigit) }, label = { Text("Razdalja (metri)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        // The price is free text, not digit-filtered, and updateLeg sends it
                        // exactly as typed.
                        OutlinedTextField(price, { price = it }, label = { Text("Dogovorjena cena") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        Button(
                            {
                                mutate(
                                    "updateLeg",
                                    JSONObject()
                                        .put("jobId", selected)
                                        .put("durationSeconds", seconds)
                                        .put("distanceM", distance)
                                        .put("price", price),
                                )
                            },
                            enabled = !busy && writable && readbackSeen == state.portalReadbackGeneration,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Shrani dejanski način vožnje") }
                        OutlinedButton(
                            {
                                mutate(
                                    "stopLeg",
                                    JSONObject()
                                        .put("jobId", selected)
                                        .put("note", note),
                                )
                            },
                            enabled = !busy && writable && readbackSeen == state.portalReadbackGeneration,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Zaključi vožnjo") }
                    }
                }
                Text("Poravnava in račun", fontWeight = FontWeight.SemiBold)
                OutlinedTextField(paymentMethod, { paymentMethod = it }, label = { Text("Način plačila") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // Settling only opens a confirmation dialog; the call itself runs from the
                // dialog's confirm button, and this button needs a chosen record.
                Button({ settleConfirm = true }, enabled = !busy && writable && record != null && readbackSeen == state.portalReadbackGeneration, modifier = Modifier.fillMaxWidth()) {
                    Text(if (parking) "Potrdi prejeto plačilo" else "Potrdi plačilo in izdaj račun")
                }
            }
        }
    }
    // The dialog stays while link is non-empty; dismissing it clears link.
    link.takeIf(String::isNotEmpty)?.let { url ->
        PortalLinkDialog(url, { link = "" })
    }
    if (settleConfirm) {
        AlertDialog(
            onDismissRequest = { settleConfirm = false },
            title = { Text("Potrditev plačila") },
            text = { Text("Potrjujete dejansko prejeto pla\u010dilo. Portal bo izdal ra\u010dun${if (root?.bool("fiscalConfirm") == true) " in zahteval FURS potrditev" else ""}.") },
            confirmButton = { Button(onClick = { settleConfirm = false; mutate("settleJob", JSONObject().put("jobId", selected).put("paymentMethod", paymentMethod).put("premiseId", state.preferredPremiseDevice?.premiseId.orEmpty()).put("deviceId", state.preferredPremiseDevice?.deviceId.orEmpty())) }, enabled = !busy) { Text("Potrdi") } },
            dismissButton = { TextButton(onClick = { settleConfirm = false }) { Text("Prekliči") } },
        )
    }
}
