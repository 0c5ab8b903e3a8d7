/*
 * Fetches one invoice by positive id and rejects a response whose invoice id differs from the
 * requested one.
 */
package com.valmevia.dir.android

import org.json.JSONObject

internal suspend fun DirApi.invoice(id: Long): Invoice {
    require(id > 0) { "Izberite veljaven račun." }
    val payload = JSONObject().put("action", "get").put("id", id)
    val invoice = call("invoice-admin.php", payload).getJSONObject("invoice").toInvoice()
    require(invoice.id == id) { "Portal je vrnil drug račun." }
    return invoice
}
