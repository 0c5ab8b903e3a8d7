/*
 * Issues invoice id, adding a payment only when one is given and it validates, and returns the
 * invoice from the response.
 */
package com.valmevia.dir.android

import org.json.JSONObject

internal suspend fun DirApi.issueInvoice(
    id: Long,
    payment: IssuePayment?,
): Invoice {
    val payload = JSONObject().put("action", "issue").put("id", id)
    if (payment != null) {
        payment.validate()
        payload.put("payment", payment.json())
    }
    return call("invoice-admin.php", payload).getJSONObject("invoice").toInvoice()
}
