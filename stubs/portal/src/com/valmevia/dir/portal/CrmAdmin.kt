/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * crm-admin.php — the partner list with each partner's invoice count and billed amount, and the
 * dashboard figures, computed from the company's stored partners and invoices; saving a partner
 * (checked: a name, an IBAN with a valid check sum, a Slovenian tax number with a valid check
 * digit) and deleting one, which archives a partner that invoices name instead.
 */
package com.valmevia.dir.portal

import org.json.JSONArray
import org.json.JSONObject

fun crmAdmin(call: Call): JSONObject = when (call.action) {
    "list" -> listPartners(call)
    "stats" -> stats(call.company("invoice.read"))
    "save" -> savePartner(call)
    "delete" -> deletePartner(call)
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

/** The fields the app sends (DirApi.savePartner); the list adds the invoice figures. */
private val PARTNER_FIELDS = listOf(
    "kind", "name", "contactName", "email", "phone", "address", "postal", "city", "country", "countryCode",
    "taxNo", "vatId", "vatRegistered", "registrationNo", "iban", "defaultPaymentDays", "archived", "isSupplier",
)

private fun savePartner(call: Call): JSONObject {
    val company = call.company("partner.write")
    val body = call.body
    fun refuse(message: String): Nothing = throw PortalError(422, "invalid_partner", message)
    if (body.optString("name").isBlank()) refuse("Naziv stranke je obvezen.")
    val iban = body.optString("iban").filterNot(Char::isWhitespace).uppercase()
    if (iban.isNotEmpty() && !validIban(iban)) refuse("IBAN nima veljavne kontrolne vsote.")
    val taxNo = body.optString("taxNo").filterNot(Char::isWhitespace)
    if (taxNo.isNotEmpty() && body.optString("countryCode", "SI").uppercase() == "SI" && !validSlovenianTaxNo(taxNo)) {
        refuse("Davčna številka mora imeti 8 števk z veljavno kontrolno števko.")
    }
    val id = body.optLong("id")
    val partner = if (id > 0) company.partners.firstOrNull { it.optLong("id") == id }
        ?: throw PortalError(404, "not_found", "Stranka ne obstaja.")
    else JSONObject().put("id", call.state.nextId()).also { company.partners += it }
    PARTNER_FIELDS.forEach { if (body.has(it)) partner.put(it, body.get(it)) }
    partner.put("iban", iban).put("taxNo", taxNo)
    return JSONObject().put("partner", JSONObject(partner.toString()))
}

/** Deletes the partner, or archives it when an invoice names it, so the invoice keeps its buyer. */
private fun deletePartner(call: Call): JSONObject {
    val company = call.company("partner.write")
    val id = call.body.optLong("id")
    val partner = company.partners.firstOrNull { it.optLong("id") == id }
        ?: throw PortalError(404, "not_found", "Stranka ne obstaja.")
    val used = company.invoices.any { it.optLong("partnerId") == id }
    if (used) partner.put("archived", true) else company.partners.remove(partner)
    return JSONObject().put("deleted", !used).put("archived", used)
}

/** ISO 13616: the first four characters moved to the end, letters as 10…35, remainder 1 by 97. */
private fun validIban(iban: String): Boolean {
    if (!iban.matches(Regex("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}"))) return false
    return (iban.drop(4) + iban.take(4)).fold(0) { rest, c ->
        if (c.isDigit()) (rest * 10 + c.digitToInt()) % 97 else (rest * 100 + (c - 'A' + 10)) % 97
    } == 1
}

/** FURS: eight digits, the last 11 less the weighted (8…2) sum of the first seven modulo 11; 10 stands as 0, 11 is never issued. */
private fun validSlovenianTaxNo(taxNo: String): Boolean {
    if (!taxNo.matches(Regex("[1-9][0-9]{7}"))) return false
    val check = 11 - taxNo.take(7).mapIndexed { i, c -> c.digitToInt() * (8 - i) }.sum() % 11
    return check != 11 && check % 10 == taxNo[7].digitToInt()
}
