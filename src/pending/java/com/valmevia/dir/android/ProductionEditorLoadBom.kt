/*
 * Fills the editor's form holders from a bill of materials, or clears them for a new recipe. It
 * first marks the screen as changed through the cost and availability holders. It then either
 * resets the fields to their defaults or fetches the BOM by id and copies its fields and lines.
 * Finally it stores a canonical snapshot of the form as loaded.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONObject

private suspend fun loadProductionBom(
    id: String,
    api: DirApi,
    cost: MutableState<JSONObject>,
    availability: MutableState<String>,
    selected: MutableState<String>,
    output: MutableState<String>,
    name: MutableState<String>,
    outputQty: MutableState<String>,
    lines: MutableState<List<JSONObject>>,
    active: MutableState<Boolean>,
    savedSnapshot: MutableState<String>,
    warehouse: MutableState<String>
) {
    // This runs in both branches, before any form field is changed.
    productionEditorScreenChanged(cost, availability)
    // "0" means a new recipe: reset the form to its defaults
    if (id == "0") {
        selected.value = "0"; output.value = "0"; name.value = ""; outputQty.value = "1"
        // The warehouse is never changed here. The early return also skips the request and the
        // snapshot, which leaves the saved snapshot empty.
        lines.value = emptyList(); active.value = true; savedSnapshot.value = ""; return
    }
    val body = JSONObject().put("id", id.toLong())
    val loaded = api.productionRequest("bom", body)
    // getJSONObject throws JSONException if the response has no bom object.
    val bom = loaded.getJSONObject("bom")
    selected.value = id
    output.value = bom.long("itemId").toString()
    name.value = bom.text("name")
    outputQty.value = bom.text("outputQty")
    active.value = bom.bool("active")
    // Each line gets its own random key for the UI
    lines.value = bom.optJSONArray("lines")?.objects()?.map {
        // Copying each line through toString gives it a separate object, so adding uiKey leaves
        // the response's own objects unchanged. A missing lines array gives an empty list.
        JSONObject(it.toString()).put("uiKey", UUID.randomUUID().toString())
    } ?: emptyList()
    // The snapshot is taken after every holder has been assigned, so it holds the loaded values
    // together with the current warehouse.
    savedSnapshot.value = PortalEvents.canonical(
        productionEditorScreenPayload(selected, output, name, outputQty, active, warehouse, lines)
    )
}
