/*
 * Renders the warehouse picker and the new-stocktake and refresh buttons for the stocktake list.
 * The chosen warehouse id is kept as a string in the warehouse state, and "0" means none is
 * chosen. Starting a new count builds an empty draft for that id, drops any saved copy and clears
 * the resave flag. Refresh passes RequestReload to request along with the shared busy, error and
 * resave states. Every control is disabled while busy.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun LazyItemScope.StocktakeItemActions(
    warehouse: MutableState<String>,
    writable: Boolean,
    draft: MutableState<Stocktake?>,
    saved: MutableState<Stocktake?>,
    scope: CoroutineScope,
    api: DirApi,
    warehouses: MutableState<List<JSONObject>>,
    busy: MutableState<Boolean>,
    mustResave: MutableState<Boolean>,
    documents: MutableState<List<JSONObject>>,
    tracked: MutableState<List<JSONObject>>,
    error: MutableState<String?>,
) = run {
    val selectedWarehouse = readSelectedWarehouse(warehouse)
    // The placeholder "0" comes first. A warehouse is listed if it has no active key or its active
    // value is true, with its id as the value and "code · name" as the label.
    val warehouseChoices = listOf(ReportChoice("0", "Izberite")) +
        readWarehouses(warehouses).filter { !it.has("active") || it.bool("active") }
            .map { ReportChoice(it.long("id").toString(), "${it.text("code")} · ${it.text("name")}") }
    ReportSelect("Skladišče", selectedWarehouse, warehouseChoices, !readBusy(busy), select = { writeSelectedWarehouse(warehouse, it) })
    // Shown only when writable. It stays disabled while "0" is selected, so a draft is never
    // created for the placeholder id.
    if (writable) Button(
        onClick = {
            writeDraft(draft, Stocktake(warehouseId = readSelectedWarehouse(warehouse).toLong()))
            writeSaved(saved, null)
            writeMustResave(mustResave, false)
        },
        enabled = !readBusy(busy) && readSelectedWarehouse(warehouse) != "0",
    ) { Text("Nov popis") }
    OutlinedButton(
        { request(scope, busy, error, mustResave, RequestReload(api, warehouses, documents, tracked)) },
        enabled = !readBusy(busy),
    ) { Text("Osveži") }
}
