/*
 * Sends a catalogue item as a save action to the pricelist admin endpoint and returns the server's
 * saved item.
 */
package com.valmevia.dir.android

import org.json.JSONObject

suspend fun DirApi.saveCatalogueItem(item: CatalogueItem): CatalogueItem {
    val payload = JSONObject()
        .put("action", "save")
        .put("id", item.id)
        .put("code", item.code)
        .put("name", item.name)
        .put("description", item.description)
        .put("category", item.category)
        .put("unit", item.unit)
        .put("unitCents", item.unitCents)
        .put("vatBps", item.vatBps)
        .put("active", item.active)
        .put("trackStock", item.trackStock)
    // getJSONObject throws if the response has no item object.
    return toCatalogueItem(call("pricelist-admin.php", payload).getJSONObject("item"))
}
