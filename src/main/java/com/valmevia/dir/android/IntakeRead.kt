/*
 * Sends an intake action to either the bank or the received-invoice endpoint and returns the JSON
 * response. The allowed action set depends on the bank flag. The actor is checked both before and
 * after the call, and the response is checked per action for scope, shape and pagination before
 * the caller gets it.
 */
package com.valmevia.dir.android

import org.json.JSONObject

internal suspend fun DirApi.intakeRead(
    bank: Boolean, action: String, session: Session, fields: JSONObject
): JSONObject {
    // Bank mode accepts only the statement and transaction actions, and received mode accepts only
    // its own set; anything else throws IllegalArgumentException.
    require(action in if (bank) setOf("statements", "statementDetail", "transactionDetail")
        else setOf("receivedSearch", "receivedGet", "receivedClassificationHistory",
            "supplierLookup", "receivedPaymentExtract", "receivedPaymentCandidates"))
    verifyIntakeActor(session, bank)
    // Payment candidates also need the bank.read capability from a synchronous whoAmI lookup.
    if (action == "receivedPaymentCandidates") require("bank.read" in whoAmISync().capabilities)
    // Round-tripping through a string copies fields, so adding "action" leaves the caller's object
    // untouched.
    val request = JSONObject(fields.toString()).put("action", action)
    val response = call(if (bank) "bank-admin.php" else "received-invoice-admin.php", request)
    if (!bank && action == "receivedGet") IntakeContract.received(response, session.org.id, fields.getString("id"))
    else if (!bank && action == "receivedPaymentExtract") {
        val proposal = response.getJSONObject("proposal")
        // The proposal must be flagged as the Boolean true for review, and both ibans and
        // references must be arrays, or getJSONArray throws.
        require(proposal.get("requires_review") == true)
        proposal.getJSONArray("ibans"); proposal.getJSONArray("references")
    }
    else if (!bank && action == "receivedSearch" && fields.has("sort")) {
        // A sorted search must echo the session's organisation and the requested sort order.
        require(IntakeContract.integer(response, "org_id", 1L) == session.org.id &&
            response.text("sort") == fields.text("sort"))
        response.getJSONArray("items").objects().forEach { item ->
            ReceivedWorkflow.uuid(item.getString("public_id"))
            ReceivedWorkflow.validatePayment(item.getJSONObject("payment"),
                ReceivedWorkflow.signedInteger(item, "gross_cents"), item.text("document_type"))
        }
        require(response.isNull("next_cursor") || response.get("next_cursor") is String)
    }
    else if (bank && action == "statementDetail") {
        require(IntakeContract.integer(response.getJSONObject("statement"), "id", 1L) ==
            IntakeContract.integer(fields, "statementId", 1L))
        response.getJSONArray("items")
        // The cursor must move forward: with afterId 40, nextAfterId must be null or at least 41;
        // a missing afterId counts as 0.
        require(response.isNull("nextAfterId") || IntakeContract.integer(response, "nextAfterId", 1L) >
            fields.optLong("afterId", 0L))
    }
    else if (bank && action == "transactionDetail") {
        require(IntakeContract.integer(response.getJSONObject("transaction"), "id", 1L) ==
            IntakeContract.integer(fields, "transactionId", 1L))
        response.getJSONArray("allocations")
    } else response.getJSONArray("items")
    verifyIntakeActor(session, bank)
    return response
}
