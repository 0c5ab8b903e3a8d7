/*
 * Builds and checks the server exchange for importing a reviewed invoice photo that is kept on the
 * device. payload turns a record's extracted data and one tax category per line into an import
 * request. It refuses data that the limited v1 import would lose (see unsupportedFields) and data
 * that prepareImport would still change. After the server replies, accepted checks the
 * acknowledgement against the sent payload, and verifyReadback compares the invoice read back from
 * the server with the sent candidate. definitive reports whether an ApiException matches one of
 * the listed status and code pairs.
 */
package com.valmevia.dir.android

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object LocalOriginalContract {
    /**
     * Maps the allowed tax_category keys to display labels in insertion order; payload uses only
     * the keys, to check membership.
     */
    val categories = linkedMapOf(
        "standard" to "Obdavčeno",
        "zero" to "Ničelna stopnja",
        "exempt" to "Oproščeno",
        "reverse_charge" to "Obrnjena obveznost",
        "out_of_scope" to "Zunaj obsega DDV",
    )

    /**
     * && binds tighter than ||, so each status is paired with its own code set. Any other status,
     * or a listed status with an unlisted code, gives false.
     */
    fun definitive(error: ApiException): Boolean = error.status == 400 && error.code in setOf(
        "unsupported_local_source_fields", "unsupported_local_candidate_fields",
        "unsupported_local_line_fields",
        "local_source_contract_version", "explicit_metadata_review_required",
        "invalid_local_original_descriptor", "invalid_original_sha256",
        "invalid_installation_id", "invalid_request_uuid",
        "invalid_local_original_id", "invalid_supplier_name",
        "invalid_supplier_tax_id", "invalid_buyer_tax_id",
        "invalid_invoice_number", "invalid_issue_date", "invalid_due_date",
        "invalid_service_date", "invalid_review_reason", "invalid_description",
        "invalid_unit",
        "invalid_net_cents", "invalid_vat_cents",
        "invalid_gross_cents", "invalid_expected_source_revision",
        "invalid_expected_classification_revision",
        "invalid_line_classifications", "invalid_classification", "totals_mismatch",
        "invalid_candidate",
        "unsupported_candidate_fields", "invalid_document_type", "unsupported_currency",
        "invalid_evidence", "invalid_supplier_tax_id", "invalid_lines",
        "unsupported_line_fields", "invalid_tax_category", "invalid_vat_rate",
        "vat_rate_amount_mismatch", "invalid_quantity", "line_totals_mismatch",
        "revised_metadata_requires_classification_review",
    ) || error.status == 403 && error.code == "buyer_company_mismatch" ||
        error.status == 409 && error.code in setOf(
            "buyer_tax_mismatch", "duplicate_conflict", "local_original_conflict",
            "local_source_identity_immutable",
            "local_source_revision_conflict", "local_source_revision_limit",
        )

    // A field counts as present when it is set and, for strings, not blank.
    private fun JSONObject.present(name: String): Boolean = has(name) && !isNull(name) &&
        (opt(name) !is String || text(name).isNotBlank())

    /**
     * A field counts only when present(), so JSON null and blank strings are ignored. service_date
     * is skipped because payload sends it. Line fields are reported with a 1-based index:
     * unit_price on the second line yields "lines/2/unit_price". A blank or EUR currency produces
     * an empty string, which the final filter drops.
     */
    fun unsupportedFields(data: JSONObject): List<String> =
        listOf("iban", "payment_reference").filter { data.present(it) } +
            InvoiceExtractionSchema.extraHeaders.keys.filter { it != "service_date" }
                .filter { data.present(it) } + InvoiceExtractionSchema.extraMoney.keys
                .filter { data.present(it) } +
                data.optJSONArray("lines")?.objects().orEmpty()
                    .flatMapIndexed { index, line ->
                        listOf("product_code", "unit_price", "discount_percent", "discount_cents")
                            .filter { line.present(it) }.map { "lines/${index + 1}/$it" }
                    } + listOf(
                if (data.text("currency").run { isNotBlank() && this != "EUR" })
                    "currency:${data.text("currency")}"
                else ""
            ).filter(String::isNotBlank)

    /**
     * Several keys can share one label, since all line fields become one label, so distinct
     * removes the repeats and keeps the first-seen order. Other keys try the header labels first,
     * then the money labels, then a generic label.
     */
    fun unsupportedLabels(data: JSONObject): List<String> =
        unsupportedFields(data).map {
            when {
                it == "iban" -> "IBAN"
                it == "payment_reference" -> "sklic za plačilo"
                // Reads the currency from data again instead of splitting the key.
                it.startsWith("currency:") -> "valuta ${data.text("currency")}"
                it.startsWith("lines/") -> "podrobnosti postavk"
                else -> InvoiceExtractionSchema.extraHeaders[it] ?:
                    InvoiceExtractionSchema.extraMoney[it] ?: "dodatni podatki računa"
            }
        }.distinct()

    fun payload(
        record: JSONObject,
        company: Long,
        installation: String,
        purposes: List<String>,
        reason: String,
        available: Boolean,
    ): JSONObject {
        // Each require throws IllegalArgumentException. The record must be reviewed, company must
        // be positive, and reason must be non-blank and at most 1000 characters.
        require(company > 0 && record.bool("reviewed") && reason.isNotBlank() && reason.length <= 1_000)
        // The round trip accepts only the canonical lowercase hyphenated form, because
        // UUID.toString prints lowercase. An uppercase string fails here.
        require(UUID.fromString(installation).toString() == installation)
        val data = record.getJSONObject("data")
        // The message lambda runs only on failure, so the list is built again just for the text.
        require(unsupportedFields(data).isEmpty()) {
            "Strežnik uporablja omejeni uvozni dogovor v1. Celovit uvoz bi izgubil: ${unsupportedFields(data).joinToString()}. Podatki in slika so ohranjeni na telefonu; potrebna je posodobitev strežnika."
        }
        val prepared = InvoiceScanContract.prepareImport(data, data.text("buyer_tax_id"))
        // Comparing the serialized JSON means prepareImport must leave the data unchanged. If it
        // would still change anything, the record must be prepared before import.
        require(prepared.ready && prepared.data.toString() == data.toString()) {
            prepared.blocking.firstOrNull() ?: "Podatke najprej pripravite za uvoz."
        }
        val candidate = JSONObject()
        listOf("document_type", "supplier_name", "supplier_tax_id", "buyer_tax_id",
            "invoice_number", "issue_date", "currency", "net_cents",
            "vat_cents", "gross_cents")
            .forEach { field ->
                candidate.put(field, if (field in setOf("supplier_name", "invoice_number")) {
                    // Only these two fields are trimmed. getString throws if a required field is
                    // missing.
                    data.getString(field).trim()
                } else data.get(field))
            }
        // Optional dates are sent only when non-blank, so an empty date is never sent.
        listOf("due_date", "service_date").forEach {
            if (data.text(it).isNotBlank()) candidate.put(it, data.get(it))
        }
        val lines = data.getJSONArray("lines")
        // Allows 1 to 500 lines. purposes[i] is the category for lines[i], so both lists must have
        // the same length.
        require(1 <= lines.length() && lines.length() < 501 &&
            purposes.size == lines.length())
        candidate.put("lines", JSONArray((0 until lines.length()).map { index ->
            val line = lines.getJSONObject(index)
            val category = purposes[index]
            // Examples: standard with 2200 passes, zero with 0 passes, exempt with 950 fails, and
            // standard with 0 fails.
            val rate = IntakeContract.integer(line, "vat_rate_basis_points")
            // Only the standard category may carry a positive VAT rate, and it must.
            require(category in categories && (category == "standard") == (rate > 0)) {
                "Preglejte davčno kategorijo vsake postavke; ničelna stopnja ne pomeni samodejno oprostitve."
            }
            JSONObject().apply {
                listOf("description", "net_cents", "vat_cents", "gross_cents",
                    "vat_rate_basis_points").forEach { put(it, line.get(it)) }
                listOf("quantity", "unit").forEach { field ->
                    if (line.text(field).isNotBlank()) put(field, if (field == "quantity") {
                        // A decimal comma is accepted: "1,50" becomes 1.5 and then "1.5". "10"
                        // stays "10", because toPlainString avoids the 1E+1 form. A non-numeric
                        // quantity throws NumberFormatException.
                        line.getString(field).replace(',', '.').toBigDecimal()
                            .stripTrailingZeros().toPlainString()
                    } else {
                        line.getString(field)
                    })
                }
                put("tax_category", category)
            }
        }))
        return JSONObject().apply {
            put("action", "import")
            put("contract_version", 1)
            put("org_id", company)
            put("installation_id", installation)
            // A fresh UUID is generated on each call, so two payloads built from the same record
            // are different requests.
            put("request_uuid", UUID.randomUUID().toString())
            put("local_original_id", record.getString("id"))
            put("original_sha256", record.getString("original_sha256"))
            put("original_type", "photo")
            put("availability_reported", if (available) "available" else "missing")
            put("reviewed", true)
            put("review_reason", reason)
            put("candidate", candidate)
        }
    }

    fun verifyReadback(root: JSONObject, receipt: JSONObject, payload: JSONObject) {
        val invoice = root.getJSONObject("invoice")
        val origin = root.getJSONObject("origin")
        // These checks confirm that the server invoice belongs to the sent org and to the
        // receipt's public id.
        require(IntakeContract.integer(invoice, "org_id", 1L) == payload.getLong("org_id") &&
            invoice.text("public_id") == receipt.text("id"))
        // The stored source revision must equal the one the receipt accepted. Otherwise the server
        // copy changed after acceptance.
        require(invoice.text("source_kind") == "local_original" &&
            IntakeContract.integer(invoice, "source_revision", 1L) ==
            receipt.getLong("accepted_source_revision")) {
            "Različica na strežniku se je spremenila; uvoz zahteva pregled."
        }
        require(origin.text("installation_id") == payload.text("installation_id") &&
            origin.text("local_original_id") == payload.text("local_original_id") &&
            origin.text("original_sha256") == payload.text("original_sha256"))
        val expected = payload.getJSONObject("candidate")
        val actual = invoice.getJSONObject("candidate")
        // matches walks only the sent candidate's keys, so extra fields on the server invoice are
        // ignored.
        require(expected.matches(actual, strictHeuristic = true)) {
            "Prebrani račun ne vsebuje vseh potrjenih podatkov ali postavk. Uvoz ni označen kot končan."
        }
    }

    /**
     * Values are compared by toString, so the number 100 and the string "100" match. Tax IDs at
     * the top level are compared after InvoiceScanContract.tax. The strictHeuristic flag is false
     * inside lines, so line fields use plain comparison.
     */
    private fun JSONObject.matches(actual: JSONObject, strictHeuristic: Boolean): Boolean =
        keys().asSequence().all { field ->
            when {
                field == "lines" -> {
                    val left = getJSONArray(field).objects()
                    val right = actual.getJSONArray(field).objects()
                    // Lines are matched by position, so reordered lines fail even when their
                    // content is equal.
                    left.size == right.size && left.indices.all {
                        left[it].matches(right[it], strictHeuristic = false)
                    }
                }
                strictHeuristic && field in setOf("supplier_tax_id", "buyer_tax_id") ->
                    InvoiceScanContract.tax(text(field)) == InvoiceScanContract.tax(actual.text(field))
                else -> has(field) && actual.has(field) && get(field).toString() == actual.get(field).toString()
            }
        }

    fun accepted(root: JSONObject, payload: JSONObject): JSONObject {
        val accepted = root.getJSONObject("accepted")
        // The flags must be present and equal Boolean false. A missing key throws from get or
        // getString instead of returning false.
        require(accepted.getString("source_kind") == "local_original" &&
            accepted.get("original_verified") == false &&
            accepted.get("original_on_server") == false &&
            accepted.get("purchase_posting_allowed") == false &&
            accepted.getString("original_sha256") == payload.getString("original_sha256"))
        val id = accepted.getString("id")
        require(UUID.fromString(id).toString() == id)
        // An import expects revision 1. A revise expects one more than expected_source_revision,
        // so 3 gives 4.
        val revision = if (payload.getString("action") == "revise") {
            payload.getLong("expected_source_revision") + 1
        } else 1L
        require(accepted.getLong("accepted_source_revision") == revision)
        // The id is checked only when the payload carries one.
        if (payload.has("id")) require(id == payload.getString("id"))
        // Returns a copy made by reparsing, so later changes to the result do not touch root.
        return JSONObject(accepted.toString())
    }
}
