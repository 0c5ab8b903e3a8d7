/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * settings-admin.php — the company's seller and invoice settings: read them, and save them
 * (settings.write) once they pass the portal's checks; the reply holds the stored values.
 */
package com.valmevia.dir.portal

import org.json.JSONObject

fun settingsAdmin(call: Call): JSONObject = when (call.action) {
    "get" -> JSONObject().put("values", JSONObject(call.company().settings.toString()))
    "save" -> saveSettings(call)
    else -> call.unknownAction()
}

/** The keys the app sends (InvoiceSettings.toJson) and the portal keeps. */
private val SETTINGS_FIELDS = listOf(
    "sellerName", "sellerAddress", "sellerPostal", "sellerCity", "sellerCountry", "sellerTaxNo", "sellerVatId",
    "sellerVatRegistered", "sellerRegistrationNo", "sellerIban", "sellerBic", "sellerEmail", "sellerPhone",
    "sellerResponsiblePerson", "sellerVatExemptNote", "invoiceFooterNote", "invoiceIntroNote", "invoiceDefaultDueDays",
    "invoiceDefaultVatBps", "invoiceNumberFormat", "invoiceYearDigits", "stockEnforceErrors", "stockCostMethod",
)

private fun saveSettings(call: Call): JSONObject {
    val company = call.company("settings.write")
    val values = call.body.optJSONObject("values") ?: throw PortalError(400, "invalid_request", "Manjkajo nastavitve.")
    fun refuse(message: String): Nothing = throw PortalError(422, "invalid_settings", message)
    if (values.optString("sellerName").isBlank()) refuse("Naziv izdajatelja je obvezen.")
    if (values.optString("invoiceNumberFormat", "furs") !in setOf("furs", "year", "yearPremise", "yearPremiseNo", "numeric")) {
        refuse("Oblika številčenja ni podprta.")
    }
    if (values.optInt("invoiceYearDigits", 4) !in setOf(2, 4)) refuse("Leto mora imeti 2 ali 4 mesta.")
    if (values.optString("stockCostMethod", "fifo") !in setOf("fifo", "lifo", "avg")) refuse("Metoda vrednotenja ni podprta.")
    if (values.optInt("invoiceDefaultDueDays", 8) !in 0..365) refuse("Rok plačila mora biti med 0 in 365 dni.")
    if (values.optInt("invoiceDefaultVatBps", 0) !in 0..10_000) refuse("DDV mora biti med 0 in 100 %.")
    SETTINGS_FIELDS.forEach { if (values.has(it)) company.settings.put(it, values.get(it)) }
    return JSONObject().put("values", JSONObject(company.settings.toString()))
}
