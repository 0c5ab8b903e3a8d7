/*
 * Builds a save request from every partner field, posts it to the CRM admin endpoint and converts
 * the returned partner object back into a Partner.
 */
package com.valmevia.dir.android

import org.json.JSONObject

suspend fun DirApi.savePartner(partner: Partner): Partner {
    val payload = JSONObject()
        .put("action", "save")
        .put("id", partner.id)
        .put("kind", partner.kind)
        .put("name", partner.name)
        .put("contactName", partner.contactName)
        .put("email", partner.email)
        .put("phone", partner.phone)
        .put("address", partner.address)
        .put("postal", partner.postal)
        .put("city", partner.city)
        .put("country", partner.country)
        .put("countryCode", partner.countryCode)
        .put("taxNo", partner.taxNo)
        .put("vatId", partner.vatId)
        .put("vatRegistered", partner.vatRegistered)
        .put("registrationNo", partner.registrationNo)
        .put("iban", partner.iban)
        .put("defaultPaymentDays", partner.defaultPaymentDays)
        .put("archived", partner.archived)
    // isSupplier is sent only when set, so a null leaves the key out of the payload instead of
    // sending it.
    partner.isSupplier?.let { payload.put("isSupplier", it) }
    return toPartner(call("crm-admin.php", payload).getJSONObject("partner"))
}
