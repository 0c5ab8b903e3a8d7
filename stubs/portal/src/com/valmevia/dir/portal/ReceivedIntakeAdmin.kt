/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * the received-invoice-admin.php actions of Prejeti računi — search the company's received
 * invoices (receivedSearch, paged by an offset cursor), classify a draft's lines, expense group
 * and note against its classification revision (receivedClassify), and the classifications made
 * so far (receivedClassificationHistory). The invoices are ReceivedBook's.
 */
package com.valmevia.dir.portal

import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

val receivedIntakeActions = setOf("receivedSearch", "receivedClassify", "receivedClassificationHistory")

private fun JSONArray.strings() = (0 until length()).map(::getString)

fun receivedIntake(call: Call): JSONObject {
    val company = call.company(if (call.action == "receivedClassify") "received.write" else "received.read")
    val body = call.body
    return when (call.action) {
        "receivedSearch" -> {
            val search = body.optString("search").lowercase()
            val rows = company.received.invoices.map { invoice ->
                val c = invoice.getJSONObject("candidate")
                val classes = invoice.getJSONArray("line_classifications").strings().distinct()
                JSONObject().put("public_id", invoice.getString("public_id")).put("supplier_name", c.optString("supplier_name"))
                    .put("invoice_number", c.optString("invoice_number")).put("issue_date", c.optString("issue_date"))
                    .put("gross_cents", c.optLong("gross_cents")).put("currency", c.optString("currency", "EUR"))
                    .put("document_type", c.optString("document_type", "invoice")).put("expense_group", invoice.optString("expense_group"))
                    .put("classification", classes.singleOrNull() ?: "mixed")
                    .put("payment", company.receivedPayment(invoice))
            }.filter { row ->
                (search.isEmpty() || listOf("supplier_name", "invoice_number").any { row.getString(it).lowercase().contains(search) }) &&
                    (!body.has("classification") || row.getString("classification") == body.getString("classification")) &&
                    (!body.has("date_from") || row.getString("issue_date") >= body.getString("date_from")) &&
                    (!body.has("date_to") || row.getString("issue_date") <= body.getString("date_to"))
            }.sortedBy { it.getString("issue_date") }.let { if (body.optString("sort") == "date_asc") it else it.reversed() }
            val from = body.optString("cursor").ifBlank { "0" }.toInt()
            val limit = body.optInt("limit", 25)
            val next = if (from + limit < rows.size) (from + limit).toString() else null
            JSONObject().put("org_id", company.id).put("sort", body.optString("sort")).put("items", JSONArray(rows.drop(from).take(limit)))
                .put("next_cursor", next ?: JSONObject.NULL)
        }
        "receivedClassify" -> {
            val invoice = company.received.invoice(body.getString("id"))
            if (invoice.getString("status") != "draft") throw PortalError(409, "not_draft", "Račun ni več osnutek.")
            if (invoice.getLong("classification_revision") != body.getLong("expected_revision"))
                throw PortalError(409, "classification_conflict", "Razvrstitev je bil medtem spremenjena. Preberite račun znova.")
            val classes = body.getJSONArray("line_classifications")
            if (classes.length() != invoice.getJSONObject("candidate").getJSONArray("lines").length())
                throw PortalError(400, "invalid_line_classifications", "Vsaka postavka potrebuje namen.")
            val group = if (body.has("expense_group")) body.getString("expense_group") else invoice.optString("expense_group")
            val changed = classes.toString() != invoice.getJSONArray("line_classifications").toString() || group != invoice.optString("expense_group")
            if (changed) {
                val revision = invoice.getLong("classification_revision") + 1
                invoice.put("line_classifications", JSONArray(classes.strings())).put("expense_group", group).put("classification_revision", revision)
                (invoice.optJSONArray("classification_history") ?: JSONArray().also { invoice.put("classification_history", it) })
                    .put(JSONObject().put("revision", revision).put("created_at", OffsetDateTime.now().withNano(0).toString())
                        .put("note", body.getString("note")).put("line_classifications", JSONArray(classes.strings())).put("expense_group", group))
            }
            if (company.received.dropClassifyReplies > 0) {
                company.received.dropClassifyReplies--
                throw PortalError(502, "bad_gateway", "Povezava je prekinjena.")
            }
            JSONObject().put("invoice", company.receivedView(invoice)).put("changed", changed)
        }
        else -> JSONObject().put("items", company.received.invoice(body.getString("id")).optJSONArray("classification_history") ?: JSONArray())
    }
}
