/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * pricelist-admin.php — the catalogue items and whether the company is VAT registered; saving an
 * item (checked: a name; no VAT rate where the company is not VAT
 * registered) and deleting one.
 */
package com.valmevia.dir.portal

import org.json.JSONArray
import org.json.JSONObject

fun pricelistAdmin(call: Call): JSONObject = when (call.action) {
    "list" -> call.company("invoice.read").let { company ->
        JSONObject().put("items", JSONArray(company.items.sortedBy { it.optString("name").lowercase() }))
            .put("vatRegistered", company.settings.optBoolean("sellerVatRegistered"))
    }
    "save" -> saveItem(call)
    "delete" -> call.company("item.write").let { company ->
        val id = call.body.optLong("id")
        if (!company.items.removeIf { it.optLong("id") == id }) throw PortalError(404, "not_found", "Postavka ne obstaja.")
        JSONObject().put("deleted", true)
    }
    else -> call.unknownAction()
}

/** The fields the app sends (DirApi.saveCatalogueItem). */
private val ITEM_FIELDS = listOf("code", "name", "description", "category", "unit", "unitCents", "vatBps", "active", "trackStock")

private fun saveItem(call: Call): JSONObject {
    val company = call.company("item.write")
    val body = call.body
    fun refuse(message: String): Nothing = throw PortalError(422, "invalid_item", message)
    if (body.optString("name").isBlank()) refuse("Naziv postavke je obvezen.")
    if (body.optInt("vatBps") != 0 && !company.settings.optBoolean("sellerVatRegistered")) refuse("Podjetje ni zavezanec za DDV.")
    val id = body.optLong("id")
    val item = if (id > 0) company.items.firstOrNull { it.optLong("id") == id }
        ?: throw PortalError(404, "not_found", "Postavka ne obstaja.")
    else JSONObject().put("id", call.state.nextId()).also { company.items += it }
    ITEM_FIELDS.forEach { if (body.has(it)) item.put(it, body.get(it)) }
    return JSONObject().put("item", JSONObject(item.toString()))
}
