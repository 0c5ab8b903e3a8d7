/*
 * Renders a point-of-sale screen for the bar or restaurant workspace, chosen from the device
 * workspace, loading orders and catalogue items and sending order changes back through workspace
 * requests. A bootstrap request fills the data state and records which readback generation it
 * reflects, and mutations are refused until that recorded generation matches the current one. All
 * network work goes through request, which serialises calls with the busy flag, and every
 * successful mutation ends with another reload. Irreversible actions pass through a confirmation
 * dialog before mutate runs, and a returned payment link opens in its own dialog.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun PortalPosScreen(state: DirState, vm: DirViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val transport = LocalPortalTransport.current
    // The client is rebuilt whenever the context, transport or organisation id changes, so a new
    // organisation never reuses a client created for the old one.
    val api = remember(context, transport, state.session?.org?.id) {
        DirApi(context, state.session?.org?.id, transport)
    }
    // The identity string joins the market country code and the session email with a colon;
    // without a session the organisation id falls back to 0.
    val events = remember(state.session?.org?.id, state.session?.email, state.market) {
        PortalEvents(context, state.session?.org?.id ?: 0L, "${state.market.countryCode}:${state.session?.email}")
    }
    val scope = rememberCoroutineScope()
    // Every workspace other than Bar maps to "restaurant"; the key is sent with each request and
    // also keys the saveable form fields, so switching workspace resets them.
    val key = if (state.workspace == DeviceWorkspace.Bar) "bar" else "restaurant"
    // A createOrder draft is used only when its workspace matches the current key, so a bar draft
    // never prefills the restaurant form.
    val draft = portalDraft(state, "workspace-admin.php", "createOrder")?.takeIf { it.text("workspace") == key }
    val writable = "service.write" in state.session?.capabilities.orEmpty()
    val dataState = remember { mutableStateOf<JSONObject?>(null) }
    val data by dataState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Starts at -1 to mark that no bootstrap has finished yet; mutate stays blocked until reload
    // copies the current generation in.
    val readbackState = remember { mutableLongStateOf(-1L) }
    val readbackSeen by readbackState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // 0 means no order is chosen; selectedOrder stays null unless an order with that id exists.
    val selectedState = rememberSaveable(key) { mutableLongStateOf(0L) }
    var selected by selectedState
    val customerState = rememberSaveable(key) { mutableStateOf(draft?.text("customerName").orEmpty()) }
    var customer by customerState
    val stationState = rememberSaveable(key) { mutableStateOf(draft?.text("stationLabel").orEmpty()) }
    var station by stationState
    // Missing or blank draft values fall back to "0", "1" and "cash", the same defaults restored
    // after an order is created.
    val pointState = rememberSaveable(key) { mutableStateOf(draft?.text("servicePointId").orEmpty().ifBlank { "0" }) }
    var point by pointState
    val guestsState = rememberSaveable(key) { mutableStateOf(draft?.text("guestCount").orEmpty().ifBlank { "1" }) }
    var guests by guestsState
    val methodState = rememberSaveable(key) { mutableStateOf(draft?.text("paymentMethod").orEmpty().ifBlank { "cash" }) }
    var method by methodState
    var category by rememberSaveable(key) { mutableStateOf("all") }
    var search by rememberSaveable(key) { mutableStateOf("") }
    // link and confirmation use plain remember, so unlike the form fields they do not survive a
    // configuration change.
    val linkState = remember { mutableStateOf("") }
    var link by linkState
    val confirmationState = remember { mutableStateOf<Pair<String, JSONObject>?>(null) }
    var confirmation by confirmationState

    // Runs one request at a time; failures other than cancellation end up in the error state.
    fun request(block: suspend () -> Unit) {
        // A call made while another request runs or while the app is loading is dropped, not
        // queued.
        if (busy || state.loading) return
        busy = true
        error = null
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the scope can cancel normally when the screen leaves
                // composition; finally still clears busy.
                throw e
            } catch (e: Exception) {
                // A null message falls back to a general text, so the failure is still shown.
                error = e.message ?: "Neznana napaka."
            } finally {
                busy = false
            }
        }
    }

    // Only mutates once the latest readback generation has been loaded.
    fun mutate(action: String, payload: JSONObject = JSONObject()) = mutatePortalPosScreen(
        writable, state, busyState, readbackState, key, events, api, vm, selectedState, customerState, stationState,
        pointState, guestsState, methodState, linkState, dataState, scope, errorState, action, payload,
    )

    // Reruns when the organisation, workspace, generation or loading flag changes, and loads only
    // if the current generation has not been loaded; a run that finds busy set waits for it to
    // clear.
    LaunchedEffect(state.session?.org?.id, key, state.portalReadbackGeneration, state.loading) {
        snapshotFlow { busy }.first { !it }
        if (!state.loading && readbackSeen != state.portalReadbackGeneration) request {
            reloadPortalPos(api, state, key, dataState, readbackState)
        }
    }
    val pos = data
    // Orders and items are empty lists until the first bootstrap response arrives.
    val orders = pos?.optJSONArray("orders")?.objects() ?: emptyList()
    val selectedOrder = orders.firstOrNull { it.long("id") == selected }
    // A paid or cancelled order, or no selection at all, disables line removal and the catalogue
    // section.
    val editable = selectedOrder != null && selectedOrder.text("status") !in setOf("paid", "cancelled")
    val items = pos?.optJSONArray("items")?.objects() ?: emptyList()

    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(
        start = 18.dp,
        top = 14.dp,
        end = 18.dp,
        bottom = 100.dp,
    ), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                error?.let { Text(it) }
                orders.forEach { order ->
                    TextButton(onClick = { selected = order.long("id") }) {
                        Text("#${order.long("id")} ${order.text("customerName")}")
                    }
                }
                selectedOrder?.let { Text(it.text("status")) }
                OutlinedTextField(customer, { customer = it }, label = { Text("Customer") })
                OutlinedTextField(station, { station = it }, label = { Text("Station") })
                OutlinedTextField(point, { point = it }, label = { Text("Service point") })
                OutlinedTextField(guests, { guests = it }, label = { Text("Guests") })
                OutlinedTextField(method, { method = it }, label = { Text("Payment method") })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        mutate("createOrder", JSONObject().put("customerName", customer).put("stationLabel", station)
                            .put("servicePointId", point).put("guestCount", guests).put("paymentMethod", method))
                    }, enabled = writable && !busy) { Text("New order") }
                    // Refresh calls reload through request alone, skipping mutate's generation
                    // check, so it still works while mutations are blocked.
                    TextButton(onClick = { request { refreshPortalPos(api, state, key, dataState, readbackState) } }, enabled = !busy) { Text("Refresh") }
                }
            }
        }
        if (selectedOrder != null) {
            val lines = selectedOrder.optJSONArray("lines")?.objects() ?: emptyList()
            // Line ids serve as LazyColumn keys, which must be unique within the order.
            items(lines, key = { it.long("id") }) { line ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("${line.text("quantity")} x ${line.text("name")}", Modifier.weight(1f))
                    // Removal goes through the confirmation dialog instead of calling mutate
                    // directly.
                    if (editable && writable) {
                        TextButton(onClick = StageOrderLineRemoval(line, confirmationState), enabled = !busy) { Text("Remove") }
                    }
                }
            }
        }
        if (editable && pos != null) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(search, { search = it }, label = { Text("Search") })
                    // The filters are "all", "favourites" and one "category:" entry per distinct
                    // item category; the prefix is stripped only for the label.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        (listOf("all", "favourites") + items.map { "category:${it.text("category")}" }.distinct()).forEach { filter ->
                            TextButton(onClick = { category = filter }, enabled = !busy) { Text(filter.removePrefix("category:")) }
                        }
                    }
                }
            }
            // With category "category:Drinks" and search "co", an item named "Cola" in Drinks is
            // kept because the name match ignores case.
            val filtered = items.filter {
                (category == "all" || (category == "favourites" && it.bool("favourite")) ||
                    category == "category:${it.text("category")}") && it.text("name").contains(search, ignoreCase = true)
            }
            items(filtered, key = { it.long("id") }) { product ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(product.text("name"), Modifier.weight(1f))
                    Button(onClick = PortalPosAddItemAction(
                        product, writable, state, busyState, readbackState, key, events, api, vm, selectedState, customerState,
                        stationState, pointState, guestsState, methodState, linkState, dataState, scope, errorState,
                    ), enabled = writable && !busy) { Text("Add") }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { mutate("sendOrderLines") }, enabled = writable && !busy) { Text("Send") }
                    Button(onClick = {
                        mutate("createOrderInvoice", JSONObject().put("paymentMethod", method))
                    }, enabled = writable && !busy) { Text("Invoice") }
                    // Cancelling sets the status to cancelled after confirmation, which then makes
                    // the order non-editable.
                    TextButton(onClick = {
                        confirmation = "setOrderStatus" to JSONObject().put("status", "cancelled")
                    }, enabled = writable && !busy) { Text("Cancel order") }
                }
            }
        }
    }
    // Dismissing the dialog clears link, which hides it.
    if (link.isNotEmpty()) PortalLinkDialog(link, { link = "" })
    // The dialog is closed before mutate runs, so if mutate returns early because the generation
    // is stale or a request is busy, the action is dropped without a message.
    confirmation?.let { (action, fields) ->
        AlertDialog(onDismissRequest = { confirmation = null }, confirmButton = {
                Button(onClick = {
                    confirmation = null
                    mutate(action, fields)
                }, enabled = !busy) { Text("Continue") }
            }, dismissButton = { TextButton(onClick = { confirmation = null }) { Text("Cancel") } },
            title = { Text("Are you sure?") }, text = { Text("This action cannot be undone.") })
    }
}

/**
 * Loads the workspace's orders and catalogue into data and records the readback generation they
 * reflect. readbackSeen is updated only after the response arrives, so a failed bootstrap leaves
 * mutations blocked until a later reload succeeds.
 */
internal suspend fun reloadPortalPosScreen(
    api: DirApi,
    state: DirState,
    key: String,
    data: MutableState<JSONObject?>,
    readbackSeen: MutableLongState,
) {
    data.value = api.workspaceRequest("posBootstrap", state.installationId, JSONObject().put("workspace", key))
    readbackSeen.longValue = state.portalReadbackGeneration
}

/**
 * The screen's mutate with its state holders (the POS parts call it in this order): sends one
 * order action, only once the latest readback generation has been loaded, and reloads after it.
 */
internal fun mutatePortalPosScreen(
    writable: Boolean,
    state: DirState,
    busy: MutableState<Boolean>,
    readbackSeen: MutableLongState,
    key: String,
    events: PortalEvents,
    api: DirApi,
    vm: DirViewModel,
    selected: MutableLongState,
    customer: MutableState<String>,
    station: MutableState<String>,
    point: MutableState<String>,
    guests: MutableState<String>,
    method: MutableState<String>,
    link: MutableState<String>,
    data: MutableState<JSONObject?>,
    scope: CoroutineScope,
    error: MutableState<String?>,
    action: String,
    payload: JSONObject = JSONObject(),
) {
    if (!writable || busy.value || readbackSeen.longValue != state.portalReadbackGeneration) return
    request(state, scope, busy, error) {
        // Parsing the payload's string form builds a fresh object, so adding workspace and
        // orderId never changes the caller's JSON, such as the fields held in confirmation;
        // createOrder also sends the current selection, 0 when none is chosen.
        val body = JSONObject(payload.toString()).put("workspace", key).put("orderId", selected.longValue)
        // Tracked actions are wrapped by events.prepare before sending and events.complete
        // afterwards; if the request throws, complete is skipped.
        val tracked = action in setOf(
            "addOrderItem", "updateOrderLine", "sendOrderLines",
            "setOrderLineStatus", "setOrderStatus", "removeOrderLine", "createOrderInvoice",
        )
        val response = api.workspaceRequest(action, state.installationId, if (tracked) events.prepare(action, body) else body)
        if (tracked) events.complete(action, body)
        // The new order becomes the selection and the form returns to its defaults.
        if (action == "createOrder") {
            selected.longValue = response.getJSONObject("order").long("id")
            customer.value = ""
            station.value = ""
            point.value = "0"
            guests.value = "1"
            method.value = "cash"
        }
        if (action == "createOrderInvoice") vm.openInvoice(response.long("invoiceId"))
        // The payment link is shown only when PortalInput.publicUrl accepts it.
        response.optJSONObject("payment")?.text("publicUrl")?.takeIf { PortalInput.publicUrl(it) }?.let { link.value = it }
        // Reloading after every mutation refreshes the list and re-records the generation.
        reloadPortalPosScreen(api, state, key, data, readbackSeen)
    }
}
