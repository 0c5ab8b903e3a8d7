/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * pricelist-admin.php — the catalogue items and whether the company is VAT registered.
 */
package com.valmevia.dir.portal

import org.json.JSONArray
import org.json.JSONObject

fun pricelistAdmin(call: Call): JSONObject = when (call.action) {
    "list" -> call.company("invoice.read").let { company ->
        JSONObject().put("items", JSONArray(company.items.sortedBy { it.optString("name").lowercase() }))
            .put("vatRegistered", company.settings.optBoolean("sellerVatRegistered"))
    }
    else -> call.unknownAction()
}
