/*
 * Runs a purchase read (bootstrap, list or get) for the session's organization. The response shape
 * is checked for that action, and the actor is verified before and after the call.
 */
package com.valmevia.dir.android

import org.json.JSONObject

internal suspend fun DirApi.purchaseRead(
    action: String,
    session: Session,
    values: JSONObject,
): JSONObject {
    require(action in setOf("bootstrap", "list", "get"))
    verifyPurchaseActor(session)
    val payload = JSONObject(values.toString())
        .put("action", action)
        .put("orgId", session.org.id)
    val response = call("purchase-admin.php", payload)
    when (action) {
        "bootstrap" -> PurchaseContract.bootstrap(response)
        "list" -> PurchaseContract.page(response)
        else -> PurchaseContract.document(
            response,
            session.org.id,
            PurchaseContract.integer(values, "id"),
        )
    }
    verifyPurchaseActor(session)
    return response
}
