/*
 * Sends a bank statement import or a received-invoice classification to the portal as a reserved,
 * retryable write. The payload is checked and the actor verified first. The stored record is then
 * replayed or a new one reserved, posted, and its acknowledgement checked before the reservation
 * is completed.
 */
package com.valmevia.dir.android

import java.util.UUID

import org.json.JSONObject

internal suspend fun DirApi.intakeWrite(
    bank: Boolean,
    payload: JSONObject,
    session: Session,
    retry: Boolean,
): JSONObject {
    val kind = if (bank) "statement" else "classification"
    require(payload.getString("action") == if (bank) "importStatement" else "receivedClassify")
    if (bank) {
        require(payload.get("reconcile") == false)
        IntakeContract.statement(
            payload.getString("content"),
            payload.getString("filename"),
            payload.getString("statementPeriod"),
        )
    } else {
        // The id must already be in canonical UUID text form, since it is compared with its own
        // parsed round trip.
        require(
            UUID.fromString(payload.getString("id")).toString() == payload.getString("id"),
        )
        IntakeContract.integer(payload, "expected_revision")
        require(payload.getString("note").isNotBlank())
    }
    verifyIntakeActor(session, bank, true)
    // A classification is refused while a received-workflow intake is still pending for this
    // session.
    if (!bank && pendingIntake(session, "received-workflow") != null) {
        throw IllegalStateException(
            "Najprej preverite izid plačilnega pregleda ali pravila.",
        )
    }
    if (retry) {
        val recovered = recoverIntake(session, bank)
        require(
            recovered.text("state") == if (bank) "not_in_recent_page" else "unchanged",
        ) { "Shranjeno stanje ne dovoljuje ponovitve; znova preberite pregled." }
    }
    // A retry replays the stored pending record, which must equal the new payload exactly, so a
    // retry cannot change what is sent.
    val record = if (retry) {
        requireNotNull(
            intake.pending(session, market.countryCode, kind),
        ).also {
            require(it.toString() == payload.toString())
        }
    } else {
        intake.reserve(session, market.countryCode, kind, payload)
    }
    return try {
        val request = JSONObject(record.toString())
        // Only the copy loses _attemptId; record keeps it for the acknowledgement check and for
        // completion.
        request.remove("_attemptId")
        val response = call(
            if (bank) "bank-admin.php" else "received-invoice-admin.php",
            request,
        )
        if (bank) IntakeContract.statementAck(response, record)
        else IntakeContract.classificationAck(response, session.org.id, record)
        verifyIntakeActor(session, bank)
        intake.complete(session, market.countryCode, kind, record)
        response
    } catch (error: ApiException) {
        val status = error.status
        // A 4xx other than invalid_response or request_obsolete counts as final and completes the
        // reservation; other failures leave it pending for a retry.
        if (
            status in 400..499 &&
            error.code !in setOf("invalid_response", "request_obsolete")
        ) {
            intake.complete(session, market.countryCode, kind, record)
        }
        throw error
    }
}
