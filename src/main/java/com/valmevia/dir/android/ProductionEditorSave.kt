/*
 * Saves a production order. It refuses to save while the register data is stale, validates the
 * quantity, posts the order, refreshes the view model and then writes a success message into the
 * availability text.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun saveProductionOrder(
    api: DirApi,
    state: DirState,
    vm: DirViewModel,
    readbackSeen: MutableLongState,
    plannedQty: MutableState<String>,
    selected: MutableState<String>,
    warehouse: MutableState<String>,
    availability: MutableState<String>
) {
    // This throws IllegalStateException unless the readback marker matches the state's current
    // portal readback generation, so the user must refresh the register before saving.
    check(readbackSeen.longValue == state.portalReadbackGeneration) { "Najprej osvežite register." }
    PortalInput.positiveQuantity(plannedQty.value)
    val body = JSONObject()
        .put("bomId", selected.value.toLong())
        .put("plannedQty", plannedQty.value.replace(',', '.'))
        .put("warehouseId", warehouse.value.toLong())
    api.productionRequest("saveOrder", body)
    vm.refresh()
    // The message is set only after both the save request and the refresh have returned without
    // throwing.
    availability.value = "Delovni nalog je shranjen."
}
