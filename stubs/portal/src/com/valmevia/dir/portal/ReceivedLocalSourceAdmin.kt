/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * received-local-source-admin.php, the import of an invoice reviewed from a photo kept on the
 * phone ("local original") into the company's received invoices (ReceivedBook) as an unverified
 * draft. contract states the terms (v1, no purchase posting); import and revise check the
 * candidate (buyer's tax number, totals and lines, duplicates) and keep the request's receipt;
 * status answers a request again by installation and request UUID; get reads the invoice back.
 * A test may set ReceivedBook.dropImportReplies to lose that many replies after the receipt is
 * kept, as a broken connection would.
 */
package com.valmevia.dir.portal

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private fun JSONObject.lines() = getJSONArray("lines").let { list -> (0 until list.length()).map(list::getJSONObject) }

private fun taxNumber(value: String) = value.uppercase().filter(Char::isLetterOrDigit).removePrefix("SI")

/** Refuses a candidate as the portal does: another buyer, amounts that don't add up, an invoice the company already has. */
private fun checkCandidate(company: Company, candidate: JSONObject, except: String?) {
    if (taxNumber(candidate.getString("buyer_tax_id")) != taxNumber(company.settings.getString("sellerTaxNo")))
        throw PortalError(409, "buyer_tax_mismatch", "Prejemnik ni to podjetje.")
    if (candidate.optString("currency") != "EUR") throw PortalError(400, "unsupported_currency", "Samo EUR.")
    val lines = candidate.lines()
    if (lines.isEmpty()) throw PortalError(400, "invalid_lines", "Ni postavk.")
    lines.forEach {
        val rate = it.getLong("vat_rate_basis_points")
        if ((it.getString("tax_category") == "standard") != (rate > 0)) throw PortalError(400, "invalid_tax_category", "Davčna kategorija.")
        if (it.getLong("net_cents") + it.getLong("vat_cents") != it.getLong("gross_cents")) throw PortalError(400, "line_totals_mismatch", "Zneski postavke.")
    }
    listOf("net_cents", "vat_cents", "gross_cents").forEach { key ->
        if (lines.sumOf { it.getLong(key) } != candidate.getLong(key)) throw PortalError(400, "totals_mismatch", "Vsote.")
    }
    if (company.received.invoices.any { it.getString("public_id") != except && it.getJSONObject("candidate").let { c ->
            taxNumber(c.optString("supplier_tax_id")) == taxNumber(candidate.getString("supplier_tax_id")) && c.optString("invoice_number") == candidate.getString("invoice_number") } })
        throw PortalError(409, "duplicate_conflict", "Račun že obstaja.")
}

private fun receipt(invoice: JSONObject) = JSONObject().put("id", invoice.getString("public_id")).put("source_kind", "local_original")
    .put("original_verified", false).put("original_on_server", false).put("purchase_posting_allowed", false)
    .put("original_sha256", invoice.getJSONObject("origin").getString("original_sha256"))
    .put("accepted_source_revision", invoice.getLong("source_revision"))

fun receivedLocalSourceAdmin(call: Call): JSONObject {
    val company = call.company("received.read")
    val book = company.received
    fun invoice(id: String, installation: String) = book.invoices.firstOrNull {
        it.getString("public_id") == id && it.optJSONObject("origin")?.optString("installation_id") == installation
    } ?: throw PortalError(404, "not_found", "Uvoženega računa ni.")
    return when (call.action) {
        "contract" -> JSONObject().put("enabled", company.level >= 2).put("can_write", call.can(company, "received.write"))
            .put("contract_version", 1).put("purchase_posting_allowed", false).put("buyer_tax_id", company.settings.getString("sellerTaxNo"))
        "import", "revise" -> {
            call.company("received.write")
            val body = call.body
            if (body.optInt("contract_version") != 1) throw PortalError(400, "local_source_contract_version", "Dogovor v1.")
            if (body.optLong("org_id") != company.id) throw PortalError(403, "buyer_company_mismatch", "Drugo podjetje.")
            if (!body.optBoolean("reviewed")) throw PortalError(400, "explicit_metadata_review_required", "Ni pregledano.")
            if (!Regex("[a-f0-9]{64}").matches(body.optString("original_sha256"))) throw PortalError(400, "invalid_original_sha256", "SHA-256.")
            val key = body.getString("installation_id") + ":" + body.getString("request_uuid")
            book.localRequests[key]?.let { return JSONObject().put("accepted", it).put("replayed", true) }
            val candidate = body.getJSONObject("candidate")
            val invoice = if (call.action == "import") {
                if (book.invoices.any { it.optJSONObject("origin")?.optString("local_original_id") == body.getString("local_original_id") })
                    throw PortalError(409, "local_original_conflict", "Slika je že uvožena.")
                checkCandidate(company, candidate, null)
                JSONObject().put("public_id", UUID.randomUUID().toString()).put("org_id", company.id).put("status", "draft")
                    .put("source_kind", "local_original").put("source_revision", 1).put("classification_revision", 1)
                    .put("line_classifications", JSONArray(candidate.lines().map { "unclassified" })).put("expense_group", "")
                    .put("attachments", JSONArray()).put("origin", JSONObject().put("installation_id", body.getString("installation_id"))
                        .put("local_original_id", body.getString("local_original_id")).put("original_sha256", body.getString("original_sha256")))
                    .also { book.invoices += it }
            } else invoice(body.getString("id"), body.getString("installation_id")).also {
                if (it.getLong("source_revision") != body.getLong("expected_source_revision"))
                    throw PortalError(409, "local_source_revision_conflict", "Račun je bil medtem spremenjen.")
                checkCandidate(company, candidate, it.getString("public_id"))
                it.put("source_revision", it.getLong("source_revision") + 1)
                    .put("line_classifications", JSONArray(candidate.lines().map { "unclassified" }))
                    .put("classification_revision", it.getLong("classification_revision") + 1)
            }
            invoice.put("candidate", JSONObject(candidate.toString())).put("review_reason", body.optString("review_reason"))
            val accepted = receipt(invoice).also { book.localRequests[key] = it }
            if (book.dropImportReplies > 0) {
                book.dropImportReplies--
                throw PortalError(502, "bad_gateway", "Povezava je prekinjena.")
            }
            JSONObject().put("accepted", accepted).put("replayed", false)
        }
        "status" -> book.localRequests[call.body.getString("installation_id") + ":" + call.body.getString("request_uuid")]
            ?.let { JSONObject().put("state", "committed").put("accepted", it) } ?: JSONObject().put("state", "absent")
        "get" -> invoice(call.body.getString("id"), call.body.getString("installation_id")).let {
            JSONObject().put("invoice", JSONObject(it.toString())).put("origin", it.getJSONObject("origin"))
        }
        else -> call.unknownAction()
    }
}
