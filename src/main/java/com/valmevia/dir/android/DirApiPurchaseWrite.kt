/*
 * Validates and builds a purchase write request, then hands it to dispatchPurchase through an
 * intent begun in purchases.
 */
package com.valmevia.dir.android

import java.util.UUID

import org.json.JSONObject

internal suspend fun DirApi.purchaseWrite(
    action: String,
    session: Session,
    values: JSONObject,
): JSONObject {
    require(action in PurchaseContract.writes)
    verifyPurchaseActor(session, action)
    val reason = values.text("reason").trim()
    require(reason.isNotBlank() && reason.length <= 1000) {
        "Vnesite razlog (največ 1000 znakov)."
    }
    // Each call gets a fresh requestId, so two calls with identical values are still distinct
    // requests.
    val payload = JSONObject(values.toString())
        .put("action", action)
        .put("orgId", session.org.id)
        .put("reason", reason)
        .put("requestId", UUID.randomUUID().toString())
    // Only save may omit id; when id is present, it and revision must both be integers.
    if (payload.has("id")) {
        PurchaseContract.integer(payload, "id")
        PurchaseContract.integer(payload, "revision")
    } else {
        require(action == "save")
    }
    if (action == "save") {
        val document = payload.getJSONObject("document")
        // The document is replaced by its prepared form before the intent is begun.
        payload.put("document", PurchaseContract.prepare(document))
    }
    val intent = purchases.begin(session, market.countryCode, payload)
    return dispatchPurchase(session, intent)
}
