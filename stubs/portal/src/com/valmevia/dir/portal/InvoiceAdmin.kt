/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * invoice-admin.php — the invoice list with the FURS premise devices, the FURS readiness
 * (preflight) and the issuing defaults, computed from the company's stored invoices and settings.
 */
package com.valmevia.dir.portal

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

fun invoiceAdmin(call: Call): JSONObject = when (call.action) {
    "list" -> listInvoices(call)
    "preflight" -> JSONObject().put("furs", furs(call.company("invoice.read")))
    "defaults" -> call.company("invoice.read").let { company ->
        JSONObject().put("bankAccounts", JSONArray(company.bankAccounts)).put("fiscalConfirm", true)
            .put("receiptContract", JSONObject().put("readable", true).put("writable", call.can(company, "invoice.write")))
            .put("bankAccountDisplay", "default")
    }
    else -> call.unknownAction()
}

private fun listInvoices(call: Call): JSONObject {
    val company = call.company("invoice.read")
    val search = call.body.optString("search").trim()
    val status = call.body.optString("status")
    val items = company.invoices.filter { invoice ->
        (status.isBlank() || invoice.optString("status") == status) &&
            (search.isBlank() || listOf("number", "recipientName", "note").any { invoice.optString(it).contains(search, ignoreCase = true) })
    }.sortedByDescending { it.optLong("id") }
    val documents = company.invoices.count {
        it.optString("status") != "draft" && it.optString("premiseId") == company.premiseId && it.optString("deviceId") == company.deviceId
    }
    val device = JSONObject().put("premiseId", company.premiseId).put("deviceId", company.deviceId)
        .put("documents", documents).put("issuable", company.fursMode == "off" || furs(company).getBoolean("ready"))
    return JSONObject().put("items", JSONArray(items)).put("premiseDevices", JSONArray().put(device))
}

/** FURS readiness: fiscalisation on, a certificate that has not expired, and the seller's tax number. */
fun furs(company: Company): JSONObject {
    val configured = company.certHolder.isNotBlank()
    val valid = configured && company.certValidTo >= LocalDate.now().toString()
    val taxNo = company.settings.optString("sellerTaxNo").isNotBlank()
    return JSONObject().put("ready", company.fursMode != "off" && valid && taxNo)
        .put("environment", company.fursEnvironment).put("mode", company.fursMode)
        .put("premiseId", company.premiseId).put("deviceId", company.deviceId)
        .put("certHolder", company.certHolder).put("certValidTo", company.certValidTo)
        .put("sellerTaxNo", taxNo).put("operatorValid", true).put("certDirWritable", true)
        .put("certConfigured", configured).put("certParsed", configured).put("envCertMismatch", false)
        .put("certError", if (configured && !valid) "Potrdilo je poteklo." else "")
}
