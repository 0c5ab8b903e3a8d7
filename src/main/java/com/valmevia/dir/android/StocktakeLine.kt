/*
 * One counted item: the editable quantity and price, plus labels and before/after valuation.
 */
package com.valmevia.dir.android

import org.json.JSONException
import org.json.JSONObject

data class StocktakeLine(
    val itemId: Long,
    val itemLabel: String = "",
    val unit: String = "kos",
    val countedQty: String = "0",
    val unitCents: Long = 0,
    val beforeQty: String = "0",
    val beforeValueCents: Long = 0,
    val afterValueCents: Long = 0,
) {
    /**
     * Turns a decimal comma into a point, so "2,5" goes out as "2.5".
     */
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("itemId", itemId).put("countedQty", countedQty.replace(',', '.'))
        .put("unitCents", unitCents)
}
