/*
 * The Proizvodnja page: the production orders that the view model loads with the business data
 * (state.productionOrders, production-admin.php orders; plan level 3), with finishing and cancelling
 * a planned order, and a new order from a BOM (normativ) for a warehouse and quantity: its
 * availability is checked and it is saved with checkProductionAvailability and
 * saveProductionOrder. The BOMs and warehouses are read again whenever the portal readback
 * generation moves.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A status missing from this map shows its raw code on the order card.
 */
private val ORDER_STATUS = mapOf("planned" to "Odprt", "finished" to "Zaključen", "cancelled" to "Preklican")

/**
 * The orders and module errors come from state. The BOMs and warehouses are fetched here through
 * DirApi, and every form field is local state.
 */
@Composable
fun ProductionScreen(state: DirState, vm: DirViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val transport = LocalPortalTransport.current
    // The API is rebuilt when the context, the company id or the transport changes, so each
    // request carries the current company id.
    val api = remember(context, state.session?.org?.id, transport) { DirApi(context, state.session?.org?.id, transport) }
    val scope = rememberCoroutineScope()
    // The new-order form, the BOM and warehouse load, and the finish/cancel buttons all need
    // "production.write". Without a session the capability set is empty, so this is false.
    val canWrite = "production.write" in state.session?.capabilities.orEmpty()
    val boms = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val warehouses = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Holds the generation whose BOMs and warehouses were last loaded. The load runs whenever it
    // differs from state.portalReadbackGeneration.
    val readbackSeen = remember { mutableLongStateOf(-1L) }
    // "0" is the placeholder choice for both pickers, and ready requires that neither still holds
    // it.
    val selected = remember { mutableStateOf("0") }
    val warehouse = remember { mutableStateOf("0") }
    // The quantity is kept as raw text; checkProductionAvailability and saveProductionOrder
    // receive it as typed.
    val plannedQty = remember { mutableStateOf("1") }
    // Holds both the availability answer and any request failure message. Every form edit clears
    // it, so a stale answer never stays beside changed inputs.
    val availability = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    // One request at a time; a failure is shown where the availability answer goes.
    fun request(block: suspend () -> Unit) {
        // A call made while a request runs or the view model is loading is dropped, not queued.
        if (busy.value || state.loading) return
        busy.value = true
        scope.launch {
            // CancellationException is rethrown so that leaving the screen cancels the coroutine
            // instead of showing a message.
            try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // A failure without a message shows "Neznana napaka.". finally clears busy after
                // success, failure or cancellation alike.
                availability.value = e.message ?: "Neznana napaka."
            } finally { busy.value = false }
        }
    }
    // Any change to the company, the generation or loading restarts the effect and cancels a wait
    // still pending.
    LaunchedEffect(state.session?.org?.id, state.portalReadbackGeneration, state.loading) {
        // A change that comes while a request runs is loaded once it has ended.
        snapshotFlow { busy.value }.first { !it }
        // Example: readbackSeen is 4 and the generation moves to 5, so one load runs and
        // readbackSeen becomes 5. A later restart caused only by loading finds 5 = 5 and skips.
        if (canWrite && !state.loading && readbackSeen.longValue != state.portalReadbackGeneration) request {
            // The BOMs are fetched first but published only after the warehouse request succeeds.
            // If that request throws, boms and readbackSeen stay as they were, and the next
            // trigger tries again.
            val bomItems = api.productionRequest("boms").getJSONArray("items").objects()
            warehouses.value = api.stockRequest("warehouses").getJSONArray("items").objects()
            boms.value = bomItems
            // Set last, so a generation counts as seen only when both lists arrived.
            readbackSeen.longValue = state.portalReadbackGeneration
        }
    }
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text("Proizvodnja", style = MaterialTheme.typography.headlineSmall)
            // The refusal the view model recorded for this module shows under the title.
            state.moduleErrors["Proizvodnja"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        if (canWrite) item {
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Nov delovni nalog", style = MaterialTheme.typography.titleMedium)
                    // Only active BOMs are offered, and their ids are turned into strings to match
                    // selected.
                    ReportSelect("Normativ", selected.value, listOf(ReportChoice("0", "Izberite normativ")) +
                        boms.value.filter { it.bool("active") }.map { ReportChoice(it.long("id").toString(), it.text("name")) }, !busy.value) {
                        selected.value = it; availability.value = ""
                    }
                    ReportSelect("Skladišče", warehouse.value, listOf(ReportChoice("0", "Izberite")) +
                        warehouses.value.map { ReportChoice(it.long("id").toString(), "${it.text("code")} · ${it.text("name")}") }, !busy.value) {
                        warehouse.value = it; availability.value = ""
                    }
                    OutlinedTextField(plannedQty.value, { plannedQty.value = it; availability.value = "" }, Modifier.fillMaxWidth(), label = { Text("Količina") })
                    // ready does not check the quantity; an unparsable value is left to the check
                    // and save functions.
                    val ready = !busy.value && selected.value != "0" && warehouse.value != "0"
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both actions go through request, so the check and the save can never run
                        // at once.
                        OutlinedButton({ request { checkProductionAvailability(api, plannedQty, selected, warehouse, availability) } }, enabled = ready) {
                            Text("Preveri razpoložljivost")
                        }
                        Button({ request { saveProductionOrder(api, state, vm, readbackSeen, plannedQty, selected, warehouse, availability) } }, enabled = ready) {
                            Text("Shrani nalog")
                        }
                    }
                    if (availability.value.isNotEmpty()) Text(availability.value)
                }
            }
        }
        // The order items are keyed by id, so a card follows its order when the list changes.
        if (state.productionOrders.isEmpty()) item { Text("Ni delovnih nalogov.") }
        items(state.productionOrders, key = { it.id }) { order ->
            ElevatedCard(Modifier.fillMaxWidth()) {
                ListItem(
                    headlineContent = { Text("${order.number} · ${order.itemName}") },
                    supportingContent = {
                        Text("${order.producedQuantity} / ${order.plannedQuantity} ${order.unit} · ${order.warehouse} · ${order.createdAt} · ${ORDER_STATUS[order.status] ?: order.status}")
                    },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
                // Finish and cancel go to the view model and are disabled by state.loading, not by
                // the local busy flag. They show only for planned orders and for users who can
                // write.
                if (canWrite && order.status == "planned") Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({ vm.finishProductionOrder(order) }, enabled = !state.loading) { Text("Zaključi ${order.number}") }
                    OutlinedButton({ vm.cancelProductionOrder(order) }, enabled = !state.loading) { Text("Prekliči ${order.number}") }
                }
            }
        }
    }
}
