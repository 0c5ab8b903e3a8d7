/*
 * Asks the production API whether there are enough ingredients for the chosen recipe, quantity and
 * warehouse, and shows the answer as a Slovenian message in the availability holder.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun checkProductionAvailability(
    api: DirApi,
    plannedQty: MutableState<String>,
    selected: MutableState<String>,
    warehouse: MutableState<String>,
    availability: MutableState<String>
) {
    // The quantity is validated before the body is built or any request is sent.
    PortalInput.positiveQuantity(plannedQty.value)
    // toLong throws NumberFormatException on a non-numeric id. The quantity is sent as a string
    // with commas turned into dots, so "2,5" goes out as "2.5".
    val body = JSONObject()
        .put("bomId", selected.value.toLong())
        .put("qty", plannedQty.value.replace(',', '.'))
        .put("warehouseId", warehouse.value.toLong())
    val result = api.productionRequest("availability", body)
    availability.value = if (result.bool("available")) "Sestavine so na voljo." else "Sestavin ni dovolj."
}
