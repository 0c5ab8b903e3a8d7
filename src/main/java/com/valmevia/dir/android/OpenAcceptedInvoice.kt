/*
 * Fetches the accepted invoice's details with a get action tagged with the journal's installation,
 * then opens the invoice.
 */
package com.valmevia.dir.android

import org.json.JSONObject

internal suspend fun openAcceptedInvoice(api: DirApi, session: Session, accepted: JSONObject, journal: LocalOriginalJournal, openReceived: (String) -> Unit) {
    val details = api.localOriginal(session, JSONObject().put("action", "get").put("id", accepted.getString("id")).put("installation_id", journal.installation()))
    // If the returned public_id differs from the accepted id, require throws
    // IllegalArgumentException and openReceived is skipped.
    require(details.getJSONObject("invoice").text("public_id") == accepted.text("id")); openReceived(accepted.getString("id"))
}
