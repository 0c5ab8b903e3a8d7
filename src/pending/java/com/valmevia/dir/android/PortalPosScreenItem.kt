/*
 * Renders one lazy-list item of the point-of-sale screen. It shows the workspace title, progress
 * and error, a refresh action, and a picker over open and archived orders. Below that it shows
 * either a form for a new order or a summary of the chosen order with invoice actions. All state
 * lives in caller-owned MutableState holders: this item reads them to draw and writes them from
 * callbacks. Server calls go through request and mutate, which receive those same holders.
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

/**
 * Holds no state of its own; every field is a reference supplied by the caller, so edits made here
 * are visible wherever the same holders are read.
 */
internal class PortalPosScreenItem(
    private val state: DirState,
    private val scope: CoroutineScope,
    private val api: DirApi,
    private val key: String,
    private val orders: List<JSONObject>,
    private val selected: MutableLongState,
    private val customer: MutableState<String>,
    private val station: MutableState<String>,
    private val point: MutableState<String>,
    private val guests: MutableState<String>,
    private val writable: Boolean,
    private val root: JSONObject?,
    private val method: MutableState<String>,
    private val events: PortalEvents,
    private val vm: DirViewModel,
    private val order: JSONObject?,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val data: MutableState<JSONObject?>,
    private val readbackSeen: MutableLongState,
    private val link: MutableState<String>,
) {
    /**
     * Every action and input is disabled while busy.value is true.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(state.workspace.title, style = MaterialTheme.typography.headlineSmall)
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Refresh hands requestAction to request together with the busy and error holders that the
        // two lines above render.
        OutlinedButton({ request(state, scope, busy, error) { requestAction(api, state, key, data, readbackSeen) } }, enabled = !busy.value) { Text("Osveži") }
        // Picking another order (or "new") clears the new-order form.
        ReportSelect("Odprto ali arhivsko naročilo", selected.longValue.toString(), buildList {
            // Choice id "0" means a new order; ids are parsed back with toLong, so selected stays
            // 0 for the form below.
            add(ReportChoice("0", "Novo naročilo"))
            // An order with id 12 is listed as "#12 · station · customer · status".
            orders.forEach { add(ReportChoice(it.long("id").toString(), "#${it.long("id")} · ${it.text("stationLabel")} · ${it.text("customerName")} · ${it.text("status")}")) }
        }, !busy.value, onChange = { selected.longValue = it.toLong(); link.value=""; customer.value=""; station.value=""; point.value="0"; guests.value="1" })
        // The form needs a new-order selection, write access and a loaded root; if any is missing,
        // nothing is drawn here.
        if (selected.longValue == 0L && writable && root != null) {
            OutlinedTextField(customer.value, { customer.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("Stranka") })
            // Without a servicePoints array, only the manual-entry choice is offered.
            ReportSelect("Miza / prodajno mesto", point.value, buildList { add(ReportChoice("0", "Ročni vnos")); root.optJSONArray("servicePoints")?.objects()?.forEach { add(ReportChoice(it.long("id").toString(), it.text("label"))) } }, !busy.value, onChange = { point.value = it })
            // The free-text station label is only editable for manual entry.
            OutlinedTextField(station.value, { station.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value && point.value == "0", label = { Text("Oznaka mize") })
            OutlinedTextField(guests.value, { guests.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("Število gostov") })
            ReportSelect("Način plačila", method.value, listOf(ReportChoice("cash", "Gotovina"), ReportChoice("card", "Kartica"), ReportChoice("transfer", "Nakazilo")), !busy.value, onChange = { method.value = it })
            // Point and guest text is parsed at click time. The button is enabled only when guests
            // parses to 1..99, so "0", "100" or "abc" disables it. Point values always come from
            // numeric choice ids.
            Button({ mutatePortalPosScreen(writable, state, busy, readbackSeen, key, events, api, vm, selected, customer, station, point, guests, method, link, data, scope, error, "createOrder", JSONObject().put("customerName", customer.value).put("stationLabel", station.value).put("servicePointId", point.value.toLong()).put("guestCount", guests.value.toInt()).put("paymentMethod", method.value)) }, enabled = !busy.value && (guests.value.toIntOrNull() ?: 0) in 1..99) { Text("Ustvari naročilo") }
        }
        // Nothing is drawn when no order is selected.
        order?.let {
            Text("${it.text("stationLabel")} · ${it.text("customerName")} · ${it.text("status")}", style = MaterialTheme.typography.titleLarge)
            // grossCents is formatted by eur.
            Text("Skupaj ${eur(it.long("grossCents"))}")
            // A positive invoiceId opens the existing invoice. Otherwise, creating one requires
            // write access, status "paid" and the invoice.write capability; a null session counts
            // as having no capabilities. createOrderInvoice is sent without a payload.
            if (it.long("invoiceId") > 0L) OutlinedButton({ vm.openInvoice(it.long("invoiceId")) }, enabled = !busy.value) { Text("Odpri račun") }
            else if (writable && it.text("status") == "paid" && "invoice.write" in (state.session?.capabilities ?: emptySet())) Button({ mutatePortalPosScreen(writable, state, busy, readbackSeen, key, events, api, vm, selected, customer, station, point, guests, method, link, data, scope, error, "createOrderInvoice") }, enabled = !busy.value) { Text("Ustvari račun") }
        }
    }
}
