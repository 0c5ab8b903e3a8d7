/*
 * Performs one received-invoice workflow write: a payment save, a rule save or a bank
 * reconciliation. It checks the payload against the current document, stores or reuses a durable
 * intent, and sends that intent to the matching admin endpoint. It then reads back the saved state
 * to confirm the write. All local checks run before the intent is reserved, so a rejected payload
 * never leaves a pending intent behind. The invoice is returned only after a final recovery
 * reports the write as committed.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun DirApi.receivedWorkflowWrite(
    payload: JSONObject,
    session: Session,
    retry: Boolean,
): JSONObject {
    val action = payload.getString("action")
    // Any other action fails with IllegalArgumentException before any network call is made.
    require(action in setOf("receivedPaymentSave", "receivedRuleSave", "reconcileTransaction"))
    ReceivedWorkflow.uuid(payload.getString("id"))
    ReceivedWorkflow.note(payload.getString("note"))
    verifyReceivedWorkflow(session, action, write = true)
    // A pending classification intake blocks every workflow write until that intake is resolved.
    check(pendingIntake(session, "classification") == null) {
        "Najprej preverite prejšnjo razvrstitev."
    }
    // A retry is allowed only when recovery reports "unchanged", meaning the earlier attempt never
    // committed. A "committed" or "conflict" state stops the retry here.
    if (retry) require(recoverReceivedWorkflow(session).text("state") == "unchanged") {
        "Stanje ne dovoljuje ponovitve."
    }

    val current = workflowDocument(session, payload.getString("id"))
    if (action == "receivedPaymentSave") {
        val saved = ReceivedWorkflow.paymentSave(
            current,
            payload.getString("iban"),
            payload.getString("reference"),
            payload.text("due_date"),
            payload.getBoolean("confirmed_from_original"),
            payload.getString("note"),
        )
        // The document's expected revision and source hash must still equal the payload's, so a
        // document edited since the payload was built is rejected before an intent is stored.
        require(
            saved.getLong("expected_revision") == payload.getLong("expected_revision") &&
                saved.text("expected_source_sha256") == payload.text("expected_source_sha256")
        ) { "Vir ali različica plačila se je spremenila." }
    } else if (action == "receivedRuleSave") {
        ReceivedWorkflow.ruleSave(
            current,
            payload.getString("classification"),
            payload.text("expense_group") == "operating",
            payload.getBoolean("enabled"),
            payload.getBoolean("apply_existing"),
            payload.getString("note"),
        )
        require(
            ReceivedWorkflow.revision(current, action) ==
                IntakeContract.integer(payload, "expected_revision")
        )
    } else {
        val allocations = payload.getJSONArray("allocations")
        // Exactly one allocation is accepted, and it must point at this invoice's public_id.
        require(allocations.length() == 1)
        val allocation = allocations.getJSONObject(0)
        require(
            allocation.text("targetType") == "supplier_invoice" &&
                allocation.text("targetId") == current.text("public_id")
        )
        require(
            current.text("source_sha256") == payload.text("expected_source_sha256")
        )
        ReceivedWorkflow.allocation(
            current,
            IntakeContract.integer(payload, "transactionId", 1),
            IntakeContract.integer(allocation, "amountCents", 1),
            payload.getString("note"),
        )
        // The bank transaction must be outgoing, completed, in the candidate's currency and still
        // unallocated. Its amount must be at least the allocated amount; for example, 5000 cents
        // cannot cover an allocation of 6000.
        val detail = call(
            "bank-admin.php",
            JSONObject()
                .put("action", "transactionDetail")
                .put("transactionId", payload.getLong("transactionId")),
        )
        val transaction = detail.getJSONObject("transaction")
        require(
            transaction.text("direction") == "OUT" &&
                transaction.text("state") == "COMPLETED" &&
                transaction.text("currency") == current.getJSONObject("candidate").text("currency")
        )
        require(
            detail.getJSONArray("allocations").length() == 0 &&
                IntakeContract.integer(transaction, "amountCents", 1) >= allocation.getLong("amountCents")
        ) { "Bančna postavka se je spremenila. Osvežite pregled." }
    }

    // A retry reuses the stored intent only when its string form equals the payload exactly,
    // including key order. Otherwise a new intent is reserved.
    val intentPayload = if (retry) {
        requireNotNull(pendingIntake(session, "received-workflow"))
            .also { require(it.toString() == payload.toString()) }
    } else {
        intake.reserve(session, market.countryCode, "received-workflow", payload)
    }
    // The request is built from a copy, so the stored intent itself keeps every field.
    val request = JSONObject(intentPayload.toString()).apply {
        // The attempt id belongs to the stored intent only and is never sent to either endpoint.
        remove("_attemptId")
        if (action == "reconcileTransaction") {
            // Invoice-side fields stay in the stored intent but are not sent to the bank endpoint.
            remove("id")
            remove("expected_source_sha256")
            remove("expected_currency")
        }
    }
    val response = call(
        if (action == "reconcileTransaction") "bank-admin.php"
        else "received-invoice-admin.php",
        request,
    )
    // The value under "ok" must be the Boolean true. A missing key makes get throw.
    require(response.get("ok") == true)
    if (action != "reconcileTransaction") {
        val document = IntakeContract.received(
            response,
            session.org.id,
            payload.getString("id"),
        )
        val matchesRequest = ReceivedWorkflow.matches(document, payload)
        require(matchesRequest)
        if (action == "receivedPaymentSave") require(response.get("changed") is Boolean)
        // A rule save always moves the revision up by one, while a payment save moves it only when
        // "changed" is true. For example, with expected_revision 4, an unchanged payment must come
        // back at 4 and a rule save at 5.
        val commitIncrement = if (
            action == "receivedRuleSave" || response.get("changed") == true
        ) 1L else 0L
        val revision = ReceivedWorkflow.revision(document, action)
        val expected = payload.getLong("expected_revision") + commitIncrement
        require(revision == expected)
    }
    // Recovery is the final word, so a response that passed the checks above still fails unless
    // the stored state is "committed".
    val recovered = recoverReceivedWorkflow(session)
    require(
        recovered.text("state") == "committed"
    ) { "Izid zahteva ponovni pregled shranjenega stanja." }
    return recovered.getJSONObject("invoice")
}
