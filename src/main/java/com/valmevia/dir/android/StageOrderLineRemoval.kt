/*
 * Invoking an instance stages an order-line removal by writing a pending action name and JSON
 * payload into shared state rather than performing it.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import kotlin.Function0
import kotlin.Pair
import kotlin.Unit
import org.json.JSONObject

internal class StageOrderLineRemoval(
    private val line: JSONObject,
    private val confirmation: MutableState<Pair<String, JSONObject>?>
) : Function0<Unit> {
    override fun invoke() {
        confirmation.value = "removeOrderLine" to JSONObject().put("lineId", line.long("id")).put("reason", "Popravek operaterja v aplikaciji")
    }
}
