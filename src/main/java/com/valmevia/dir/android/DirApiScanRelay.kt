/*
 * Relays an invoice-scan action to the backend on the caller's session, checking the live session,
 * company and scan rights both before the request and after the response. The response is accepted
 * only if it echoes the same company and request id (not checked for capabilities) and reports the
 * expected model settings.
 */
package com.valmevia.dir.android

import org.json.JSONObject

suspend fun DirApi.scanRelay(action: String, fields: JSONObject, session: Session): JSONObject {
    // Re-reads the backend session and checks it still matches the company and scan rights
    fun verifyScan(expected: Session, requested: String) {
        val current = whoAmISync()
        SessionContract.requireActor(expected, current)
        require(
            current.org.id == expected.org.id && (if (requested == "status")
                current.capabilities.contains("received.read")
            else
                InvoiceScanContract.allowed(current))
        ) { "Branje s ključem dIR zahteva trenutno podjetje, paket 365/Corp in pravico za prejem računov." }
        verifyScope()
    }

    require(action in setOf("capabilities", "extract", "status"))
    verifyScan(session, action)
    // Rebuilding from the text copies fields, so adding action and orgId leaves the caller's
    // object unchanged.
    val payload = JSONObject(fields.toString()).put("action", action).put("orgId", session.org.id)
    val response = call("mobile-invoice-scan", payload, maxBytes = 200_000)
    require(response.get("ok") == true && PurchaseContract.integer(response, "orgId") == session.org.id)
    if (action != "capabilities") {
        require(response.getString("requestId") == fields.getString("requestId"))
    }
    require(response.text("model") == "gpt-6-luna" && response.text("effort") == "medium")
    // Repeated after the call, so a session changed during the request is rejected.
    verifyScan(session, action)
    return response
}
