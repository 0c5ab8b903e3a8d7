/*
 * Asks the server what became of a stored purchase intent. The intent is held through acquire for
 * the whole lookup and is always released in finally. When the server has no result, the intent is
 * marked absent and null is returned. Otherwise the acknowledged document is loaded, checked
 * against the acknowledgement's revision, and the intent is completed.
 */
package com.valmevia.dir.android

import org.json.JSONObject

internal fun DirApi.recoverPurchase(
    intent: PurchaseIntent,
    session: Session,
): JSONObject? {
    require(intent.belongsTo(session, market.countryCode))
    purchases.acquire(intent)
    try {
        verifyPurchaseActor(session)
        val response = call(
            "purchase-admin.php",
            JSONObject()
                .put("action", "request")
                .put("orgId", intent.company)
                .put("requestId", intent.requestId),
        )
        // The response must echo this request id and carry a "result" key, even when its value is
        // null.
        require(response.text("requestId") == intent.requestId && response.has("result")) {
            "Izid ni potrjen."
        }
        if (response.isNull("result")) {
            verifyPurchaseActor(session)
            purchases.absent(intent)
            return null
        }
        val acknowledgement = intent.acknowledgement(response.getJSONObject("result"))
        val detail = call(
            "purchase-admin.php",
            JSONObject()
                .put("action", "get")
                .put("orgId", intent.company)
                .put("id", acknowledgement.long("id")),
        )
        val document = PurchaseContract.document(
            detail,
            intent.company,
            acknowledgement.long("id"),
        )
        // The loaded revision may be higher than the acknowledged one because later edits raise
        // it, but it must never be lower.
        require(document.long("revision") >= acknowledgement.long("revision"))
        // The actor is checked again before local purchase state is changed.
        verifyPurchaseActor(session)
        purchases.complete(intent)
        return document
    } finally {
        purchases.release(intent)
    }
}
