/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * report-admin.php — the business report "documents" over the company's issued invoices: the
 * filter choices (options), the report with its totals per currency (run; amounts in integer
 * cents) and the same report as a CSV file (GET ?action=export&format=csv&<filters>).
 */
package com.valmevia.dir.portal

import java.math.BigDecimal
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

fun reportAdmin(call: Call): JSONObject = when (call.action) {
    "options" -> reportOptions(call.company("export.read"))
    "run" -> runReport(call.company("export.read"), call.body)
    else -> call.unknownAction()
}

/** GET report-admin.php?action=export&format=csv&…: the report's columns and rows as CSV (";", amounts in euros). */
fun reportExport(call: Call, query: Map<String, String>): Pair<String, ByteArray> {
    if (query["action"] != "export") throw PortalError(400, "unknown_action", "Neznano dejanje: ${query["action"]}")
    if (query["format"] != "csv") throw PortalError(400, "unsupported_format", "Ta oblika poročila ni na voljo.")
    val report = runReport(call.company("export.read"), call.body)
    val columns = report.getJSONArray("columns").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    val rows = report.getJSONArray("rows").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    fun cell(row: JSONObject, column: JSONObject): String {
        val value = row.optString(column.getString("key"))
        val text = if (column.getString("type") == "money") BigDecimal.valueOf(value.toLong(), 2).toPlainString() else value
        return "\"" + text.replace("\"", "\"\"") + "\""
    }
    val lines = listOf(columns.joinToString(";") { "\"" + it.getString("label") + "\"" }) +
        rows.map { row -> columns.joinToString(";") { cell(row, it) } }
    return "text/csv; charset=utf-8" to ("\uFEFF" + lines.joinToString("\r\n", postfix = "\r\n")).toByteArray()
}

private val DOC_TYPES = mapOf("invoice" to "Račun", "advance_invoice" to "Avansni račun", "credit_note" to "Dobropis")
private val METHODS = mapOf("transfer" to "Nakazilo", "cash" to "Gotovina", "card" to "Kartica", "revolut" to "Revolut", "paypal" to "PayPal", "other" to "Drugo")

internal fun issuedDocuments(company: Company) = company.invoices.filter { it.optString("status") != "draft" }

private fun JSONObject.payments() = optJSONArray("payments")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()

private fun reportOptions(company: Company): JSONObject {
    val issued = issuedDocuments(company)
    val devices = (listOf(company.premiseId to company.deviceId) + company.otherDevices +
        issued.map { it.optString("premiseId") to it.optString("deviceId") }).distinct()
    val lines = issued.flatMap { invoice -> invoice.optJSONArray("lines")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty() }
    val methods = issued.flatMap { it.payments() }.map { it.optString("method") }.filter { it in METHODS }.distinct()
    return JSONObject()
        .put("reports", JSONArray().put(JSONObject().put("key", "documents").put("label", "Dokumenti")))
        .put("premises", JSONArray(devices.map { it.first }.filter { it.isNotBlank() }.distinct()))
        .put("devices", JSONArray(devices.map { JSONObject().put("premise", it.first).put("device", it.second) }))
        .put("methods", JSONArray(methods.map { JSONObject().put("value", it).put("label", METHODS.getValue(it)) }))
        .put("currencies", JSONArray(issued.map { it.optString("currency", "EUR") }.distinct().sorted()))
        .put("vatRates", JSONArray(lines.map { it.optInt("vatBps") }.distinct().sorted()))
        .put("docTypes", JSONArray(issued.map { it.optString("docType", "invoice") }.distinct().filter { it in DOC_TYPES }
            .map { JSONObject().put("value", it).put("label", DOC_TYPES.getValue(it)) }))
}

/** The partner key of a document as drill-downs name it: the partner's id, else its tax number, else its name. */
private fun partnerKey(invoice: JSONObject) = when {
    invoice.optLong("partnerId") > 0 -> "id:${invoice.optLong("partnerId")}"
    invoice.optString("recipientTaxNo").isNotBlank() -> "tax:${invoice.optString("recipientTaxNo")}"
    else -> "name:${invoice.optString("recipientName")}"
}

/** Whether an issued document is open, paid, partly paid or overdue now. */
private fun paymentState(invoice: JSONObject, state: String): Boolean {
    val gross = invoice.optLong("grossCents")
    val paid = invoice.optLong("paidCents")
    val due = invoice.optString("dueDate")
    return when (state) {
        "paid" -> paid >= gross
        "unpaid" -> paid == 0L && gross > 0
        "partial" -> paid in 1 until gross
        "open" -> paid < gross
        "overdue" -> paid < gross && due.isNotBlank() && due < LocalDate.now().toString()
        else -> true
    }
}

/** The documents report: one row per issued document that passes the filters, with totals per currency. */
private fun runReport(company: Company, filters: JSONObject): JSONObject {
    fun filter(key: String) = filters.optString(key).trim()
    if (filter("report").ifBlank { "documents" } != "documents") throw PortalError(422, "unknown_report", "Neznano poročilo.")
    val dateKey = if (filter("dateBasis") == "service") "serviceDate" else "issueDate"
    val premise = filter("premise")
    val search = filter("search")
    val partner = filter("partner")
    val documents = issuedDocuments(company).filter { invoice ->
        val date = invoice.optString(dateKey).ifBlank { invoice.optString("issueDate") }
        (filter("from").isEmpty() || date >= filter("from")) && (filter("to").isEmpty() || date <= filter("to")) &&
            (premise.isEmpty() || invoice.optString("premiseId") == premise.takeIf { it != "__none" }.orEmpty()) &&
            (filter("device").isEmpty() || invoice.optString("deviceId") == filter("device")) &&
            (filter("docType").isEmpty() || invoice.optString("docType", "invoice") == filter("docType")) &&
            (filter("currency").isEmpty() || invoice.optString("currency", "EUR") == filter("currency")) &&
            (filter("partnerKey").isEmpty() || partnerKey(invoice) == filter("partnerKey")) &&
            (partner.isEmpty() || invoice.optString("recipientName").contains(partner, ignoreCase = true)) &&
            (search.isEmpty() || listOf("number", "recipientName", "note").any { invoice.optString(it).contains(search, ignoreCase = true) }) &&
            (filter("method").isEmpty() || invoice.payments().any { it.optString("method") == filter("method") }) &&
            paymentState(invoice, filter("payment"))
    }.sortedWith(compareBy({ it.optString(dateKey) }, { it.optLong("id") }))
    val rows = documents.map { invoice ->
        JSONObject().put("date", invoice.optString(dateKey).ifBlank { invoice.optString("issueDate") })
            .put("number", invoice.optString("number")).put("partner", invoice.optString("recipientName"))
            .put("net", invoice.optLong("netCents")).put("vat", invoice.optLong("vatCents"))
            .put("gross", invoice.optLong("grossCents")).put("paid", invoice.optLong("paidCents"))
            .put("currency", invoice.optString("currency", "EUR")).put("docId", invoice.optLong("id"))
            .put("drill", JSONObject().put("partnerKey", partnerKey(invoice)))
    }
    val totals = rows.groupBy { it.getString("currency") }.toSortedMap().map { (currency, group) ->
        JSONObject().put("partner", "Skupaj").put("currency", currency).apply {
            listOf("net", "vat", "gross", "paid").forEach { key -> put(key, group.sumOf { it.getLong(key) }) }
        }
    }
    val columns = listOf("date" to "Datum" to "date", "number" to "Številka" to "text", "partner" to "Stranka" to "text",
        "net" to "Osnova" to "money", "vat" to "DDV" to "money", "gross" to "Skupaj" to "money", "paid" to "Plačano" to "money")
        .map { (keyLabel, type) -> JSONObject().put("key", keyLabel.first).put("label", keyLabel.second).put("type", type) }
    return JSONObject().put("report", "documents").put("label", "Dokumenti").put("columns", JSONArray(columns))
        .put("rows", JSONArray(rows)).put("totals", JSONArray(totals)).put("warnings", JSONArray())
}
