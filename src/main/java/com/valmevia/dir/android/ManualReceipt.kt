/*
 * Models one manual payment entry for an invoice, scoped to a company, operator and market, and
 * carries it through a checked round trip. The receipt is validated, turned into a request body by
 * payload, or into a persisted record by stored, which adds the scope fields; parse rebuilds and
 * revalidates it from that stored form. After sending, validateReceipt compares a returned receipt
 * field by field. confirmedInvoice accepts a response only if its request id, its invoice and a
 * single matching payment all agree. The requestId ties the request, its stored copy and the
 * response together.
 */
package com.valmevia.dir.android

import java.time.LocalDate
import java.util.UUID

import org.json.JSONObject

/**
 * Equality covers every field, including the generated requestId, so two receipts with identical
 * payment data still differ unless they share one id.
 */
data class ManualReceipt(
    val company: Long,
    val operator: String,
    val market: String,
    val invoiceId: Long,
    val amountCents: Long,
    val currency: String,
    val paidOn: String,
    val method: String,
    val reference: String,
    val requestId: String = UUID.randomUUID().toString(),
    val absentConfirmed: Boolean = false
) {
    /**
     * Each failing require throws IllegalArgumentException; the scope check on the first require
     * carries no message.
     */
    fun validate() {
        require(company > 0 && operator.isNotBlank() && market.isNotBlank() && invoiceId > 0)
        // amountCents is a Long but capped at Int.MAX_VALUE, so zero, negatives and anything above
        // 2147483647 are rejected.
        require(amountCents in 1..Int.MAX_VALUE) { "Znesek prejema je izven dovoljenega obsega." }
        require(currency.matches(Regex("[A-Z]{3}"))) { "Valuta računa ni veljavna." }
        require(paidOn.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))) { "Datum plačila mora biti LLLL-MM-DD." }
        // The regex only checks shape; parsing also rejects impossible dates such as 2023-02-30,
        // throwing a DateTimeParseException instead.
        LocalDate.parse(paidOn)
        require(method in IssuePayment.paymentMethods) { "Izberite način plačila." }
        // Accepts only lowercase hex in UUID layout, which is what UUID.randomUUID().toString()
        // yields for the default.
        require(requestId.matches(Regex("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")))
    }

    /**
     * The invoice id goes under "id", and note is always sent empty, which validateReceipt later
     * requires back.
     */
    fun payload(action: String = "addPayment"): JSONObject = JSONObject()
        .put("action", action).put("id", invoiceId).put("requestId", requestId)
        .put("amountCents", amountCents).put("currency", currency)
        .put("paidOn", paidOn).put("method", method)
        .put("reference", reference).put("note", "")

    fun stored(): JSONObject = payload()
        .put("company", company).put("operator", operator).put("market", market)
        .put("absentConfirmed", absentConfirmed)

    /**
     * The email matches ignoring case, as the store key lowercases it, while market must match
     * exactly.
     */
    fun belongsTo(session: Session?, country: String): Boolean =
        session != null && session.org.id == company &&
            session.email.equals(operator, true) && country == market

    fun validateReceipt(receipt: JSONObject) {
        // paidOn is compared on its first ten characters only, so any time suffix after the
        // YYYY-MM-DD part is ignored.
        require(
            receipt.long("id") > 0 && receipt.long("invoiceId") == invoiceId &&
                receipt.text("requestId") == requestId &&
                receipt.long("amountCents") == amountCents &&
                receipt.text("currency") == currency &&
                receipt.text("paidOn").take(10) == paidOn &&
                receipt.text("method") == method &&
                receipt.text("reference") == reference &&
                receipt.text("note").isBlank()
        ) { "Portal je vrnil drugačen prejem. Oznaka poskusa ostaja shranjena; potreben je pregled." }
    }

    fun confirmedInvoice(response: JSONObject): Invoice {
        require(
            response.text("requestId") == requestId &&
                response.long("paymentId") > 0
        ) { "Potrditev prejema ni veljavna. Preverite izid poskusa." }
        val invoice = response.getJSONObject("invoice").toInvoice()
        require(invoice.id == invoiceId && invoice.currency == currency) {
            "Portal je vrnil drug račun."
        }
        val paymentId = response.long("paymentId")
        // Exactly one payment must carry the confirmed id; duplicates count as missing
        val payment = invoice.payments.singleOrNull { it.id == paymentId }
        require(
            payment != null && payment.amountCents == amountCents &&
                payment.paidOn == paidOn && payment.method == method &&
                payment.reference == reference
        ) { "Potrdilo ne vsebuje zahtevanega prejema. Preverite izid poskusa." }
        return invoice
    }

    companion object {
        /**
         * The invoice id is read back from "id", as payload writes it, and validate runs on the
         * result, so a malformed stored record throws instead of loading.
         */
        fun parse(j: JSONObject): ManualReceipt =
            ManualReceipt(
                j.long("company"), j.text("operator"), j.text("market"),
                j.long("id"), j.long("amountCents"), j.text("currency"),
                j.text("paidOn"), j.text("method"), j.text("reference"),
                j.text("requestId"), j.bool("absentConfirmed")
            ).also { it.validate() }
    }
}
