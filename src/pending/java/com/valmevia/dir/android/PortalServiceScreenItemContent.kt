/*
 * Renders the header of a service list as one lazy-list item, serving two modes chosen by
 * `parking`: parking records or tours/services. All form values, the selected id and the
 * busy/error/message flags live in the `MutableState` objects handed in by the caller, so edits
 * survive recomposition and are shared with the code that built this item. Selecting "0" shows
 * create forms that POST through `api.requestJson`. Selecting a record shows its details and
 * actions: gate opening for parking; leg, contract and payment steps for services. Network work is
 * wrapped in `request` or delegated to `mutate` with an operation name and a JSON body.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.util.UUID

// Header item of the portal service list: record picker, create forms and actions on the selected record.
internal class PortalServiceScreenItemContent(
    internal val state: DirState,
    internal val scope: CoroutineScope,
    internal val api: DirApi,
    internal val parking: Boolean,
    internal val records: List<JSONObject>,
    internal val selected: MutableLongState,
    internal val customer: MutableState<String>,
    internal val customerId: MutableState<String>,
    internal val contract: MutableState<String>,
    internal val title: MutableState<String>,
    internal val meeting: MutableState<String>,
    internal val writable: Boolean,
    internal val data: JSONObject?,
    internal val zone: MutableState<String>,
    internal val plate: MutableState<String>,
    internal val minutes: MutableState<String>,
    internal val amount: MutableState<String>,
    internal val rate: MutableState<String>,
    internal val worker: MutableState<String>,
    internal val record: JSONObject?,
    internal val vm: DirViewModel,
    internal val seconds: MutableState<String>,
    internal val distance: MutableState<String>,
    internal val events: PortalEvents,
    internal val paymentMethod: MutableState<String>,
    internal val busy: MutableState<Boolean>,
    internal val error: MutableState<String?>,
    internal val message: MutableState<String>,
    internal val root: MutableState<JSONObject>,
    internal val readbackSeen: MutableLongState,
    internal val link: MutableState<String>,
    internal val settleConfirm: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {
    // Every input and button is disabled while `busy` is true, so one request at a time can be
    // started from this item.
    @Composable override fun invoke(itemScope: LazyItemScope) {
        Text(state.workspace.title, style = MaterialTheme.typography.headlineSmall)
        // The progress bar, error text and message line sit above the controls and reflect
        // whatever the last request or selection left in those states.
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (message.value.isNotEmpty()) Text(message.value)
        // Refresh runs `refreshAll` inside `request`, passing `root` and `readbackSeen` so the
        // fetched data can replace the screen's shared state.
        OutlinedButton(
            { request(state, scope, busy, error) { refreshAll(api, state, root, readbackSeen) } },
            enabled = !busy.value,
        ) { Text("Osveži") }
        // The picker value is the selected id as text; "0" is a synthetic "new record" entry
        // placed before the loaded records.
        ReportSelect(
            if (parking) "Parkiranje" else "Tura / storitev", selected.longValue.toString(),
            listOf(ReportChoice("0", "Nov zapis")) + records.map {
                // Each choice's key is the record id, so `onSelect` can turn it back into a Long;
                // for example, id 42 shows as "#42 · plate or customer · status". Picking any
                // entry clears the link, the message and the service form fields, and resets the
                // customer and contract pickers to "0".
                ReportChoice("${it.long("id")}", "#${it.long("id")} · ${(if (parking) it.text("vehicleRegistration") else it.text("customerName"))} · ${it.text("status")}")
            }, enabled = !busy.value,
            onSelect = { selected.longValue = it.toLong(); link.value = ""; message.value = ""; customer.value = ""; customerId.value = "0"; contract.value = "0"; title.value = ""; meeting.value = "" },
        )
        // Create forms appear only when "new record" is selected, the workspace is writable and
        // `data` (zones, rates, workers, contracts) is present, which also lets the branch use
        // `data` as non-null.
        if (selected.longValue == 0L && writable && data != null) {
            if (parking) {
                // Zones come from `data.zones`; a missing array gives only the "choose" entry,
                // whose key "0" keeps the confirm button disabled.
                ReportSelect("Parkirna cona", zone.value, listOf(ReportChoice("0", "Izberite")) + data.optJSONArray("zones")?.objects().orEmpty().map { ReportChoice("${it.long("id")}", it.text("name")) }, enabled = !busy.value, onSelect = { zone.value = it })
                OutlinedTextField(plate.value, { plate.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("Registrska številka") })
                OutlinedTextField(minutes.value, { minutes.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("Minute") })
                // Minutes and zone are parsed with `toLong` inside the request lambda, so
                // non-numeric minutes throw there rather than during composition. Afterwards the
                // data is refreshed and the created record is selected.
                Button({ request(state, scope, busy, error) { val created = api.requestJson("POST", "/v1/console/parking/records", json(state, "durationMinutes" to minutes.value.toLong(), "zoneId" to zone.value.toLong(), "vehicleRegistration" to plate.value)); refreshAll(api, state, root, readbackSeen); selected.longValue = created.long("id") } }, enabled = !busy.value && zone.value != "0") { Text("Potrdi") }
            } else {
                // Choosing a directory partner copies its name into `customer`. Choosing "manual
                // entry" ("0") finds no partner and clears the name, so the user types it in the
                // text field below.
                ReportSelect(
                    "Stranka iz imenika", customerId.value,
                    listOf(ReportChoice("0", "Ročni vnos")) + state.partners.map { ReportChoice("${it.id}", it.name) },
                    enabled = !busy.value,
                    onSelect = {
                        customerId.value = it
                        customer.value = state.partners.firstOrNull { p -> "${p.id}" == it }?.name.orEmpty()
                    },
                )
                // The customer text stays editable after a partner is picked, so the name sent may
                // differ from the directory entry whose id is sent.
                OutlinedTextField(customer.value, { customer.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("Stranka") })
                OutlinedTextField(title.value, { title.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("Storitev") })
                OutlinedTextField(meeting.value, { meeting.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("Zbirno mesto") })
                OutlinedTextField(amount.value, { amount.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("Znesek (EUR)") })
                // Only rates whose `serviceKind` is guide, caddy or tutor are offered; key "0"
                // means the typed amount is used as agreed.
                ReportSelect(
                    "Tarifa", rate.value,
                    listOf(ReportChoice("0", "Dogovorjeni znesek")) + data.optJSONArray("rates")?.objects().orEmpty()
                        .filter { it.text("serviceKind") in setOf("guide", "caddy", "tutor") }
                        .map { ReportChoice("${it.long("id")}", it.text("name")) },
                    enabled = !busy.value, onSelect = { rate.value = it },
                )
                // Worker "0" means unassigned; its id is sent as `workerResourceId` like any other
                // choice.
                ReportSelect(
                    "Izvajalec", worker.value,
                    listOf(ReportChoice("0", "Nedodeljeno")) + data.optJSONArray("workers")?.objects().orEmpty()
                        .map { ReportChoice("${it.long("id")}", it.text("displayName")) },
                    enabled = !busy.value,
                    onSelect = { worker.value = it },
                )
                // Contract labels join name and billing role. Key "0" bills the customer directly
                // and is also the value the record picker resets to.
                ReportSelect(
                    "Pogodba", contract.value,
                    listOf(ReportChoice("0", "Neposredno stranki")) + data.optJSONArray("contracts")?.objects().orEmpty()
                        .map { ReportChoice("${it.long("id")}", "${it.text("name")} · ${it.text("billingRole")}") },
                    enabled = !busy.value,
                    onSelect = { contract.value = it },
                )
                // Creation is enabled only with a non-blank service title; the other fields are
                // parsed only when the button is pressed.
                Button(
                    {
                        request(
                            state, scope, busy, error,
                            {
                                // The amount is parsed as `BigDecimal`, so a blank or non-numeric
                                // entry throws here, before any request is sent.
                                val e = amount.value.toBigDecimal()
                                // Negative amounts are rejected before the POST. The cent
                                // conversion below uses `setScale(0)` with no rounding mode:
                                // "12.34" becomes 1234.00 and then 1234, while "12.345" becomes
                                // 1234.500, which `setScale(0)` rejects with an
                                // `ArithmeticException`.
                                if (e.signum() < 0) throw IllegalArgumentException("Znesek ne sme biti negativen.")
                                val created = api.requestJson(
                                    "POST", "/v1/console/records",
                                    json(
                                        state,
                                        "customerName" to customer.value,
                                        "customerPartyId" to customerId.value.toLong(),
                                        "productName" to title.value,
                                        "meetingPoint" to meeting.value,
                                        "amountCents" to (e * java.math.BigDecimal(100)).setScale(0).toLong(),
                                        "serviceRateId" to rate.value.toLong(),
                                        "workerResourceId" to worker.value.toLong(),
                                        "contractId" to contract.value.toLong(),
                                    ),
                                )
                                refreshAll(api, state, root, readbackSeen)
                                selected.longValue = created.long("id")
                            },
                        )
                    },
                    enabled = !busy.value && title.value.isNotBlank(),
                ) { Text("Ustvari") }
            }
        }
        // Record details and actions render only when `record` is non-null. The same
        // `selected.longValue` is used as the id in every request below.
        record?.let { r ->
            Text("${if (parking) r.text("vehicleRegistration") else r.text("customerName")} · ${r.text("status")}", style = MaterialTheme.typography.titleLarge)
            Text("Znesek ${eur(r.long("amountCents"))} · plačilo ${r.text("paymentState")}")
            /**
             * The invoice button appears only when the record carries a positive `invoiceId`.
             */
            if (r.long("invoiceId") > 0) OutlinedButton({ vm.openInvoice(r.long("invoiceId")) }, enabled = !busy.value) { Text("Odpri račun") }
            /**
             * Each press generates a new random idempotency key, so repeated presses are separate
             * operations. Parking and service records use different check-in paths. The message is
             * always set to "queued", but data is refreshed only when the response `status` is
             * "completed".
             */
            OutlinedButton({ request(state, scope, busy, error) { val key = "report-check-${UUID.randomUUID()}"; val op = api.requestJson("POST", if (parking) "/v1/console/parking/check-ins" else "/v1/console/records/${selected.longValue}/check-ins", json(state, "idempotencyKey" to key, "parkingRecordId" to selected.longValue, "foreman" to "Demo Operater", "resourceId" to listOf("Golf Cart 04"))); message.value = "Operacija je v vrsti."; if (op.text("status") == "completed") refreshAll(api, state, root, readbackSeen) } }, enabled = !busy.value) { Text("Prijava") }
            /**
             * Parking details and gate controls are shown only in writable parking mode. Local
             * time fields fall back to the raw ones when blank.
             */
            if (writable && parking) {
                Text("Kupljeno ${r.text("purchasedMinutes")} min · velja do ${r.text("validUntilLocal").ifBlank { r.text("validUntil") }} · izhod do ${r.text("exitDeadlineLocal").ifBlank { r.text("exitDeadline") }}")
                if (r.bool("free") && r.bool("covered")) Text("Brezplačno parkiranje · kritje ni bančno plačilo.")
                if (r.text("gateCode").isNotBlank()) Text("Izhodna koda: ${r.text("gateCode")}")
                // Exited, cancelled or expired records count as closed, and this disables gate
                // opening.
                val closed = r.text("status") in setOf("exited", "cancelled", "expired")
                // This minutes field edits the same `minutes` state as the create form, so a value
                // typed in one appears in the other.
                OutlinedTextField(minutes.value, { minutes.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("Minute") })
                // Gate opening also requires the record to have `gateTokenVersion`, whose value is
                // sent as `expectedGateTokenVersion`.
                Button(
                    {
                        request(state, scope, busy, error) {
                            // A fresh UUID per press gives every gate request its own idempotency
                            // key.
                            val uuid = UUID.randomUUID()
                            api.requestJson(
                                "POST", "/v1/console/parking/records/${selected.longValue}/gate-opening",
                                json(
                                    state, "idempotencyKey" to "console-parking-gate-$uuid",
                                    "parkingRecordId" to selected.longValue, "actorName" to "Demo Operater",
                                    "actorRole" to "manager", "transport" to "network",
                                    "requestedMinutes" to minutes.value.toLong(),
                                    "expectedGateTokenVersion" to r.long("gateTokenVersion"),
                                ),
                            )
                        }
                    },
                    enabled = !busy.value && !closed && r.has("gateTokenVersion"),
                ) { Text("Odpri vrata") }
            }
            if (writable && !parking) {
                // A blank `billingMode` is treated as "direct". The mode selects the billing note
                // and, further down, whether contract completion or payment controls appear.
                val mode = r.text("billingMode").ifBlank { "direct" }
                Text(
                    when (mode) {
                        "supplier" -> "Obračun dobavitelju po pogodbi; ne zahtevajte neposrednega plačila stranke."
                        "principal" -> "Obračun pogodbenemu naročniku."
                        else -> "Neposredno plačilo stranke."
                    },
                )
                // Leg and payment controls are hidden once the status is completed, cancelled or
                // paid.
                if (r.text("status") !in setOf("completed", "cancelled", "paid")) {
                    OutlinedTextField(seconds.value, { seconds.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("Trajanje (s)") })
                    OutlinedTextField(distance.value, { distance.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("Razdalja (m)") })
                    // A positive `activeLegId` means a leg is open, so the stop action is offered;
                    // otherwise a new outbound leg can be started.
                    if (r.long("activeLegId") > 0) {
                        Button(
                            {
                                // The button below is enabled only when both fields parse as
                                // non-negative longs (e.g. "90" and "1200"; "-5" or blank disables
                                // it), so these `toLong` calls receive parseable input when
                                // pressed.
                                val body = JSONObject()
                                    .put("jobId", selected.longValue)
                                    .put("elapsedSeconds", seconds.value.toLong())
                                    .put("distanceM", distance.value.toLong())
                                // Every `mutate` call in this item passes the same state list and
                                // differs only in the operation name and the JSON body.
                                mutate(writable, state, api, events, vm, readbackSeen, link, selected, customer, customerId, title, meeting, contract, seconds, distance, root, scope, busy, error, "stopLeg", body)
                            },
                            enabled = !busy.value &&
                                seconds.value.toLongOrNull().let { it != null && it >= 0L } &&
                                distance.value.toLongOrNull().let { it != null && it >= 0L },
                        ) { Text("Zaključi pot") }
                    } else {
                        // Starting a leg always sends the kind "outbound" and the occupancy
                        // "occupied".
                        Button(
                            {
                                val body = JSONObject()
                                    .put("jobId", selected.longValue)
                                    .put("legKind", "outbound")
                                    .put("occupancy", "occupied")
                                mutate(writable, state, api, events, vm, readbackSeen, link, selected, customer, customerId, title, meeting, contract, seconds, distance, root, scope, busy, error, "startLeg", body)
                            },
                            enabled = !busy.value,
                        ) { Text("Začni pot") }
                    }
                    // Supplier and principal modes get a contract-completion action instead of
                    // customer payment controls.
                    if (mode != "direct") {
                        Button(
                            {
                                // The body carries only the job id; everything else is left to
                                // `mutate` and the operation name.
                                val body = JSONObject().put("jobId", selected.longValue)
                                mutate(writable, state, api, events, vm, readbackSeen, link, selected, customer, customerId, title, meeting, contract, seconds, distance, root, scope, busy, error, "completeContractJob", body)
                            },
                            enabled = !busy.value,
                        ) { Text("Zaključi pogodbo") }
                    } else {
                        // Only cash and card are offered; the chosen key stays in `paymentMethod`
                        // for the settlement step.
                        ReportSelect(
                            "Prejeto plačilo", paymentMethod.value,
                            listOf(ReportChoice("cash", "Gotovina"), ReportChoice("card", "Kartica")),
                            enabled = !busy.value,
                            onSelect = { paymentMethod.value = it },
                        )
                        // This button makes no request; it only raises `settleConfirm`. It
                        // requires the "invoice.write" capability, and a null session yields an
                        // empty set, which keeps it disabled.
                        Button(
                            { settleConfirm.value = true },
                            enabled = !busy.value && "invoice.write" in (state.session?.capabilities.orEmpty()),
                        ) { Text("Potrdi plačilo") }
                        // The payment-link body names the target as kind "job" with the selected
                        // id. `link` is passed to `mutate` and is cleared whenever another record
                        // is picked.
                        OutlinedButton(
                            {
                                val body = JSONObject().put("kind", "job").put("id", selected.longValue)
                                mutate(writable, state, api, events, vm, readbackSeen, link, selected, customer, customerId, title, meeting, contract, seconds, distance, root, scope, busy, error, "paymentLink", body)
                            },
                            enabled = !busy.value,
                        ) { Text("Povezava za plačilo") }
                    }
                }
            }
        }
    }
}
