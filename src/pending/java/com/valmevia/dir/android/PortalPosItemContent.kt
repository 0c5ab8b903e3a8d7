/*
 * Renders the top of the POS screen inside a lazy list item: a title, a busy bar and error text, a
 * refresh button, an order picker, a form to open a new order, and a summary of the chosen order.
 * All field values live in state holders owned by the caller and are read and written through
 * delegated properties. A picker value of 0 means a new order, and the form appears only then, and
 * only when writes are allowed and a root object exists. Actions leave through request and mutate,
 * and every control is disabled while busy is true.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import org.json.JSONObject

// Header, order picker, new-order form and order summary of the POS screen, shown as one lazy list item.
// `request` runs a suspend block with the busy/error handling of the screen; `mutate` sends a POS action.
@Composable
internal fun LazyItemScope.PortalPosItemContent(
    state: DirState,
    orders: List<JSONObject>,
    selectedState: MutableLongState,
    customerState: MutableState<String>,
    stationState: MutableState<String>,
    pointState: MutableState<String>,
    guestsState: MutableState<String>,
    writable: Boolean,
    root: JSONObject?,
    methodState: MutableState<String>,
    vm: DirViewModel,
    order: JSONObject?,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    linkState: MutableState<String>,
    request: (suspend () -> Unit) -> Unit,
    refresh: suspend () -> Unit,
    mutate: (String, JSONObject?) -> Unit,
) {
    // Assignments through these delegates write into the caller's holders, so the caller sees
    // every edit. busy and error are only read here.
    var selected by selectedState
    var customer by customerState
    var station by stationState
    var point by pointState
    var guests by guestsState
    var method by methodState
    var link by linkState
    val busy by busyState
    val error by errorState

    Text(state.workspace.title, style = MaterialTheme.typography.headlineSmall)
    if (busy) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    OutlinedButton({ request(refresh) }, enabled = !busy) { Text("Osveži status POS seje") }
    // Each choice's value is an order id as text, with "0" for a new order, so a pick is parsed
    // back with toLong.
    ReportSelect(
        "Odprto ali arhivsko naročilo",
        selected.toString(),
        listOf(ReportChoice("0", "Novo naročilo")) + orders.map {
            ReportChoice(
                it.long("id").toString(),
                "#${it.long("id")} · ${it.text("stationLabel")} · ${it.text("customerName")} · ${it.text("status")}"
            )
        },
        !busy
    ) {
        // Switching orders resets the form to its defaults: no customer or station, manual entry
        // for the point, and one guest. It also clears link. method is not reset, so the last
        // payment choice carries over.
        selected = it.toLong()
        link = ""
        customer = ""
        station = ""
        point = "0"
        guests = "1"
    }
    if (selected == 0L && writable && root != null) {
        OutlinedTextField(
            customer,
            { customer = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("Ime ali pseudonim gosta") }
        )
        // Service points come from root's servicePoints array. If that array is missing, only the
        // manual entry is offered.
        ReportSelect(
            "Miza / prodajno mesto",
            point,
            listOf(ReportChoice("0", "Ročni vnos")) +
                (root.optJSONArray("servicePoints")?.objects() ?: emptyList()).map {
                    ReportChoice(it.long("id").toString(), it.text("label"))
                },
            !busy
        ) { point = it }
        // The label is editable only while point is "0", meaning manual entry. Choosing a service
        // point disables the field but keeps its text, and createOrder still sends that text.
        OutlinedTextField(
            station,
            { station = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && point == "0",
            label = { Text("Mizna nalepka") }
        )
        OutlinedTextField(
            guests,
            { guests = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("Število gostov") }
        )
        ReportSelect("Način plačila", method, listOf(ReportChoice("cash", "Gotovina"), ReportChoice("card", "Kartica"), ReportChoice("transfer", "Nakazilo")), !busy) { method = it }
        // The button is enabled only when guests parses to 1 through 99, so "0", "100" or "abc"
        // keep it disabled. This is why guests.toInt() here does not meet unparsable text.
        Button({
            mutate(
                "createOrder",
                JSONObject()
                    .put("customerName", customer)
                    .put("stationLabel", station)
                    .put("servicePointId", point.toLong())
                    .put("guestCount", guests.toInt())
                    .put("paymentMethod", method)
            )
        }, enabled = !busy && (guests.toIntOrNull() ?: 0) in 1..99) { Text("Odpri mizo") }
    }
    if (order != null) {
        Text(
            "${order.text("stationLabel")} · ${order.text("customerName")} · ${order.text("status")}",
            style = MaterialTheme.typography.titleLarge
        )
        Text("Skupaj ${eur(order.long("grossCents"))}")
        // An invoiceId above 0 means an invoice already exists, so the button opens it. Otherwise,
        // issuing an invoice is offered only for a paid order when writes are allowed and the
        // session has "invoice.write"; a null session counts as having no capabilities.
        if (order.long("invoiceId") > 0L) {
            OutlinedButton({ vm.openInvoice(order.long("invoiceId")) }, enabled = !busy) { Text("Odpri račun") }
        } else if (writable && order.text("status") == "paid" &&
            "invoice.write" in (state.session?.capabilities ?: emptySet())
        ) {
            Button({ mutate("createOrderInvoice", null) }, enabled = !busy) { Text("Izdaj račun") }
        }
    }
}
