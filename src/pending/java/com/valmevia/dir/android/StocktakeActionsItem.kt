/*
 * Shows the warehouse picker and the buttons that start a new stocktake or reload data. Picking a
 * warehouse writes its id text into the shared warehouse state. The new-stocktake button is shown
 * only when writable. It replaces the draft with an empty Stocktake for that warehouse, drops the
 * saved copy and clears the resave flag. Reload runs request with the busy, error and resave
 * states and fetches warehouses, stocktake documents and tracked stock in that order.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun LazyItemScope.StocktakeActionsItem(
    warehouseState: MutableState<String>,
    writable: Boolean,
    draftState: MutableState<Stocktake>,
    savedState: MutableState<Stocktake?>,
    scope: CoroutineScope,
    api: DirApi,
    warehousesState: MutableState<List<JSONObject>>,
    busyState: MutableState<Boolean>,
    mustResaveState: MutableState<Boolean>,
    documentsState: MutableState<List<JSONObject>>,
    trackedState: MutableState<List<JSONObject>>,
    errorState: MutableState<String?>,
) {
    var warehouseId by warehouseState
    var draft by draftState
    var saved by savedState
    var warehouses by warehousesState
    val busy by busyState
    var mustResave by mustResaveState
    var documents by documentsState
    var tracked by trackedState
    ReportSelect(
        "Skladi\u0161\u010de",
        warehouseId,
        // Warehouses explicitly marked inactive are not offered.
        listOf(ReportChoice("0", "Izberite")) + warehouses.filterNot {
            // A warehouse with no active key counts as active, so only an explicit false hides it.
            it.has("active") && !it.bool("active")
        }.map {
            // The choice value is the id as text, so id 3 becomes "3", which the new-stocktake
            // button parses back with toLong.
            ReportChoice(it.long("id").toString(), "${it.text("code")} · ${it.text("name")}")
        },
        !busy,
        onChange = { warehouseId = it },
    )
    // The placeholder value "0" keeps the button disabled, so toLong only runs on a picked id.
    if (writable) Button({
        draft = Stocktake(warehouseId = warehouseId.toLong())
        saved = null
        mustResave = false
    }, enabled = !busy && warehouseId != "0") { Text("Nova inventura") }
    OutlinedButton({
        request(scope, busyState, errorState, mustResaveState) {
            warehouses = api.warehouses()
            documents = api.stocktakes()
            tracked = api.trackedStock()
        }
    }, enabled = !busy) { Text("Nalaganje") }
}
