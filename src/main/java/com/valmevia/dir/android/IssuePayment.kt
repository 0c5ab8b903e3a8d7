/*
 * Holds a payment date and method, rejects bad values with user-facing messages, and serializes
 * both fields as JSON.
 */
package com.valmevia.dir.android

import org.json.JSONObject

data class IssuePayment(val paidOn: String, val method: String) {
    /**
     * The date is required here even though the check it passes is for optional dates.
     */
    fun validate() {
        if (paidOn.isBlank() || !ExportPolicy.validOptionalDate(paidOn)) throw IllegalArgumentException("Vnesite veljaven datum plačila LLLL-MM-DD.")
        if (method !in paymentMethods) throw IllegalArgumentException("Izberite način plačila.")
    }

    fun json(): JSONObject = JSONObject().put("paidOn", paidOn).put("method", method)

    companion object {
        val paymentMethods = setOf("transfer", "cash", "card", "revolut", "paypal", "other")
    }
}
