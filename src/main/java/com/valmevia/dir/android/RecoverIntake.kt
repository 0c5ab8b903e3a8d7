/*
 * Determines whether a pending intake reached the server: either a bank statement import or an
 * invoice classification. For a statement, it searches the statement list for the stored content's
 * hash and compares the statement period. For a classification, it reloads the invoice and
 * compares revisions. The actor is verified before and after the lookup, and the intent is
 * completed only when the result is "committed".
 */
package com.valmevia.dir.android

import org.json.JSONObject

fun DirApi.recoverIntake(bank: Boolean, session: Session): JSONObject {
    val klass = if (bank) "statement" else "classification"
    val payload = requireNotNull(intake.pending(session, market.countryCode, klass))
    verifyIntakeActor(session, bank)
    val result = if (bank) {
        val response = call("bank-admin.php", JSONObject().put("action", "statements"))
        val statements = response.getJSONArray("items").objects()
        // A statement that is not found yields "not_in_recent_page" rather than an error, and a
        // found statement with a different period kind yields "conflict".
        val match = statements.firstOrNull {
            it.text("rawHash") == IntakeContract.hash(payload.getString("content"))
        }
        JSONObject().put(
            "state",
            when {
                match == null -> "not_in_recent_page"
                match.text("periodKind") == payload.text("statementPeriod") -> "committed"
                else -> "conflict"
            },
        ).apply {
            if (match != null) put("statementId", IntakeContract.integer(match, "id", 1))
        }
    } else {
        val response = call(
            "received-invoice-admin.php",
            JSONObject().put("action", "receivedGet").put("id", payload.getString("id")),
        )
        val document = IntakeContract.received(response, session.org.id, payload.getString("id"))
        val revision = IntakeContract.integer(document, "classification_revision")
        val expected = IntakeContract.integer(payload, "expected_revision")
        // For example, with expected_revision 7, a matching invoice at revision 8 is "committed",
        // one still at revision 7 is "unchanged", and revision 9 is "conflict".
        val committed = revision == expected + 1 && IntakeContract.classificationMatches(document, payload)
        JSONObject()
            .put(
                "state",
                when {
                    committed -> "committed"
                    revision == expected -> "unchanged"
                    else -> "conflict"
                },
            )
            .put("invoice", document)
    }
    // The actor is checked again after the network calls, before local intake state is changed.
    verifyIntakeActor(session, bank)
    if (result.text("state") == "committed") intake.complete(session, market.countryCode, klass, payload)
    return result
}
