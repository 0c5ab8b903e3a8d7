/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * the payment actions of received-invoice-admin.php — read the payment details (IBAN, reference,
 * due date) out of a verified original's text (receivedPaymentExtract) and save the reviewed
 * details against their revision and the original's SHA-256 (receivedPaymentSave).
 */
package com.valmevia.dir.portal

import org.json.JSONObject

val receivedWorkflowActions = setOf("receivedPaymentExtract", "receivedPaymentSave")

fun receivedWorkflow(call: Call): JSONObject {
    val company = call.company(if (call.action == "receivedPaymentSave") "received.write" else "received.read")
    val invoice = company.received.invoice(call.body.getString("id"))
    val sha = invoice.optString("source_sha256")
    val original = company.received.files[sha]?.toString(Charsets.UTF_8)
        ?: throw PortalError(409, "no_verified_original", "Račun nima preverjenega izvirnika.")
    val details = invoice.optJSONObject("payment_details") ?: JSONObject().put("revision", 0).put("reviewed", false).also { invoice.put("payment_details", it) }
    if (call.action == "receivedPaymentExtract") {
        fun find(pattern: String) = Regex(pattern, RegexOption.IGNORE_CASE).find(original)?.groupValues?.get(1)?.trim().orEmpty()
        return JSONObject().put("proposal", JSONObject().put("source_sha256", sha)
            .put("iban", find("IBAN:?\\s*([A-Z]{2}[0-9 ]{13,32})").filterNot(Char::isWhitespace))
            .put("reference", find("Sklic:?\\s*(\\S[^\\n]*)")).put("due_date", find("Rok plačila:?\\s*(\\d{4}-\\d{2}-\\d{2})")))
    }
    val body = call.body
    if (body.getLong("expected_revision") != details.getLong("revision") || body.getString("expected_source_sha256") != sha)
        throw PortalError(409, "payment_conflict", "Plačilni podatki ali izvirnik so se medtem spremenili.")
    val saved = JSONObject().put("iban", body.getString("iban")).put("reference", body.getString("reference"))
        .put("due_date", body.get("due_date")).put("source_sha256", sha)
    val changed = details.optJSONObject("details")?.toString() != saved.toString() || !details.optBoolean("reviewed")
    if (changed) details.put("revision", details.getLong("revision") + 1).put("reviewed", true).put("details", saved)
    return JSONObject().put("ok", true).put("changed", changed).put("invoice", JSONObject(invoice.toString()))
}
