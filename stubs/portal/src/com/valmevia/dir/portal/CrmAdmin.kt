/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * crm-admin.php — the partner list with each partner's invoice count and billed amount, and the
 * dashboard figures, computed from the company's stored partners and invoices.
 */
package com.valmevia.dir.portal

import org.json.JSONArray
import org.json.JSONObject

fun crmAdmin(call: Call): JSONObject = when (call.action) {
    "list" -> listPartners(call)
    "stats" -> stats(call.company("invoice.read"))
    else -> call.unknownAction()
}

private fun issued(company: Company) = company.invoices.filter { it.optString("status") != "draft" }

private fun listPartners(call: Call): JSONObject {
    val company = call.company("invoice.read")
    val search = call.body.optString("search").trim()
    val items = company.partners.filter { partner ->
        search.isBlank() || listOf("name", "taxNo", "vatId", "email", "city").any { partner.optString(it).contains(search, ignoreCase = true) }
    }.sortedBy { it.optString("name").lowercase() }.map { partner ->
        val invoices = issued(company).filter { it.optLong("partnerId") == partner.optLong("id") }
        JSONObject(partner.toString()).put("invoiceCount", invoices.size).put("billedCents", invoices.sumOf { it.optLong("grossCents") })
    }
    return JSONObject().put("items", JSONArray(items))
}

private fun stats(company: Company): JSONObject {
    val issued = issued(company)
    // Open: what is still unpaid on issued invoices that take payments (not cancelled, not a storno).
    val open = issued.filter {
        it.optString("status") == "issued" && it.optString("docType", "invoice") in setOf("invoice", "advance_invoice") &&
            it.optLong("reversesInvoiceId") == 0L && it.optString("stornoStatus") != "issued"
    }.sumOf { (it.optLong("grossCents") - it.optLong("paidCents")).coerceAtLeast(0) }
    return JSONObject().put("stats", JSONObject()
        .put("partners", company.partners.count { !it.optBoolean("archived") })
        .put("issued", issued.size)
        .put("billedCents", issued.sumOf { it.optLong("grossCents") })
        .put("openCents", open))
}
