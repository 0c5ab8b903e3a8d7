/*
 * Validates server replies and builds request payloads for classifying received invoice drafts and
 * importing bank statements, and maps server keys to Slovenian display labels. received checks an
 * invoice draft against the expected company and id. classify turns that draft into a
 * receivedClassify request, and classificationAck re-validates the reply and confirms that the
 * revision and classifications agree with what was sent. statement builds an importStatement
 * request, and statementAck checks its reply. Failed checks throw from require, or from the JSON
 * getters when a key is missing or has the wrong type.
 */
package com.valmevia.dir.android

import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object IntakeContract {
    /**
     * Insertion order is kept for display. These keys are the only line classifications that
     * received and classify accept.
     */
    val purposes = linkedMapOf(
        "unclassified" to "Nerazvrščeno",
        "expense" to "Strošek",
        "stock" to "Blago za prodajo",
        "material" to "Material"
    )

    val periods = linkedMapOf("daily" to "Dnevni", "weekly" to "Tedenski", "monthly" to "Mesečni")

    /**
     * "mixed" gets a label but is not a key of purposes, so it is never accepted as a line
     * classification.
     */
    fun purposeLabel(key: String) = purposes[key] ?: if (key == "mixed") "Mešano" else "Neznan namen"

    fun periodLabel(key: String) = periods[key] ?: "Neznano obdobje"

    /**
     * Matching ignores case and accepts both IN/OUT and CRDT/DBIT codes, so "crdt" is labelled as
     * an inflow.
     */
    fun directionLabel(key: String) = when (key.uppercase()) {
        "IN", "CRDT" -> "Priliv"
        "OUT", "DBIT" -> "Odliv"
        else -> "Neznana smer"
    }

    fun stateLabel(key: String) = when (key.lowercase()) {
        "imported" -> "Uvoženo"
        "matched" -> "Povezano"
        "partially_matched", "partial" -> "Delno povezano"
        "unmatched" -> "Nepovezano"
        "duplicate" -> "Podvojeno"
        "error", "failed" -> "Napaka"
        "pending" -> "Čaka"
        "needs_review" -> "Za pregled"
        else -> "Neznano stanje ($key)"
    }

    /**
     * The currency check runs first, so a bad currency wins over a bad value. A value of "-1250"
     * or -1250L reaches formatReportMoney as -1250. A digit string too long for a Long fails
     * toLongOrNull and gives the invalid-amount text instead of throwing.
     */
    fun amount(item: JSONObject, key: String, currency: String): String {
        val value = item.opt(key)
        if (!currency.matches(Regex("[A-Z]{3}"))) {
            return "Neveljavna valuta"
        }
        if (value !is Int && value !is Long &&
            (value !is String || !value.matches(Regex("-?[0-9]+")))
        ) {
            return "Neveljaven znesek"
        }
        return value?.toString()?.toLongOrNull()?.let {
            formatReportMoney(it, currency)
        } ?: "Neveljaven znesek"
    }

    /**
     * Unlike amount, this throws. Strings may not carry a sign. With minimum 1, "12" gives 12 and
     * 0 fails.
     */
    fun integer(item: JSONObject, key: String, minimum: Long = 0) = run {
        val value = item.get(key)
        require(
            value is Int || value is Long ||
                (value is String && value.matches(Regex("[0-9]+")))
        ) { "Neveljaven $key." }
        value.toString().toLong().also { require(it >= minimum) }
    }

    fun received(root: JSONObject, company: Long, id: String): JSONObject {
        val invoice = root.getJSONObject("invoice")
        // The UUID round-trip rejects non-canonical forms, such as uppercase hex, because toString
        // returns lowercase.
        require(
            invoice.getString("public_id") == id && UUID.fromString(id).toString() == id &&
                integer(invoice, "org_id", 1) == company
        )
        require(invoice.getString("status") == "draft")
        // The result is discarded. The call only ensures the revision is a non-negative integer.
        integer(invoice, "classification_revision", 0)
        val lineCount = invoice.getJSONObject("candidate").getJSONArray("lines").length()
        val classifications = invoice.getJSONArray("line_classifications")
        // There must be exactly one classification per candidate line.
        require(classifications.length() == lineCount)
        repeat(classifications.length()) {
            require(purposes.containsKey(classifications.getString(it)))
        }
        // Only checks that the attachments array is present.
        invoice.getJSONArray("attachments")
        // Payment is optional. When present, it is checked against the candidate's signed gross
        // cents and its document type.
        invoice.optJSONObject("payment")?.let {
            ReceivedWorkflow.validatePayment(
                it,
                ReceivedWorkflow.signedInteger(
                    invoice.getJSONObject("candidate"),
                    "gross_cents"
                ),
                invoice.getJSONObject("candidate").text("document_type")
            )
        }
        return invoice
    }

    fun classify(
        draft: JSONObject,
        categories: List<String>,
        note: String,
        expenseGroup: String? = null
    ): JSONObject {
        // The note must be 1–1000 code points with no control characters (below space, or DEL).
        require(
            categories.size == draft.getJSONObject("candidate")
                .getJSONArray("lines").length() &&
                categories.all(purposes::containsKey) &&
                note.isNotBlank() && note.codePointCount(0, note.length) <= 1000 &&
                note.all { it >= ' ' && it != '\u007f' }
        )
        return JSONObject()
            .put("action", "receivedClassify")
            .put("id", draft.getString("public_id"))
            .put("expected_revision", integer(draft, "classification_revision"))
            .put("line_classifications", JSONArray(categories))
            .put("note", note).apply {
                // When null, expense_group is omitted. "" is always allowed, and "operating" only
                // when every line is "expense".
                if (expenseGroup != null) {
                    require(
                        expenseGroup == "" ||
                            (expenseGroup == "operating" &&
                                categories.all { it == "expense" })
                    )
                    put("expense_group", expenseGroup)
                }
            }
    }

    fun statement(content: String, filename: String, period: String) =
        JSONObject()
            .put("action", "importStatement")
            .put("content", content)
            .put("filename", filename)
            .put("statementPeriod", period)
            .put("reconcile", false)
            .also {
                // This runs after the object is built, so invalid input throws before anything is
                // returned. The 8 MiB limit applies to encoded bytes, not characters.
                require(
                    period in periods && content.isNotBlank() &&
                        content.toByteArray().size <= 8 * 1024 * 1024 &&
                        filename.isNotBlank() && filename.length <= 200 &&
                        filename.all { c -> c >= ' ' && c != '\u007f' && c !in "/\\" }
                )
            }

    /**
     * Gives 64 lowercase hex characters.
     */
    fun hash(content: String) =
        MessageDigest.getInstance("SHA-256").digest(content.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * The arrays are compared as serialized text, so order matters. expense_group is compared only
     * when the payload sent one.
     */
    fun classificationMatches(draft: JSONObject, payload: JSONObject) =
        draft.getJSONArray("line_classifications").toString() ==
            payload.getJSONArray("line_classifications").toString() &&
            (!payload.has("expense_group") ||
                draft.text("expense_group") == payload.text("expense_group"))

    fun classificationAck(root: JSONObject, company: Long, payload: JSONObject): JSONObject {
        val id = payload.getString("id")
        val draft = received(root, company, id)
        require(root.get("changed") is Boolean)
        // For example, with expected_revision 3, changed true requires the draft to be at 4 and
        // false requires 3.
        val revision = integer(payload, "expected_revision") +
            if (root.getBoolean("changed")) 1 else 0
        require(
            integer(draft, "classification_revision") == revision &&
                classificationMatches(draft, payload)
        )
        return draft
    }

    fun statementAck(root: JSONObject, payload: JSONObject): Long {
        val id = integer(root, "statementId", 1)
        // The period must echo the request. A non-duplicate reply must report reconciled exactly
        // false, matching the request's reconcile flag.
        require(
            root.get("duplicate") is Boolean &&
                root.getString("statementPeriod") == payload.getString("statementPeriod") &&
                (root.getBoolean("duplicate") || root.get("reconciled") == false)
        )
        return id
    }
}
