/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * the invoice-admin.php actions on an issued invoice — received payments (paymentAdd, once per
 * requestId, and paymentRequest to read an attempt back), the full storno draft, a duplicate as a
 * new draft, the email preview and sending, the customer share link, recurrence and the FURS
 * retry. All of it is computed from the company's stored invoices; sent emails are kept on the
 * invoice ("emails"), as no mail can leave this machine.
 */
package com.valmevia.dir.portal

import java.security.SecureRandom
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

fun issuedInvoiceAdmin(call: Call): JSONObject = when (call.action) {
    "paymentAdd", "addPayment" -> addPayment(call)
    "paymentRequest" -> call.company("invoice.read").let { company ->
        val invoice = issued(company, call)
        val requestId = call.body.optString("requestId")
        JSONObject().put("requestId", requestId).put("invoiceId", invoice.optLong("id"))
            .put("receipt", payments(invoice).firstOrNull { it.optString("requestId") == requestId } ?: JSONObject.NULL)
            .put("invoice", invoice)
    }
    "prepareStorno" -> prepareStorno(call)
    "duplicate" -> call.company("invoice.write").let { company ->
        val source = invoice(company, call)
        val copy = JSONObject(source.toString())
        listOf("sellerSnapshot", "stornoId", "stornoStatus", "reversesInvoiceId", "emails", "shareTokens", "recurrence").forEach { copy.remove(it) }
        val lines = source.optJSONArray("lines") ?: JSONArray()
        copy.put("id", call.state.nextId()).put("number", "").put("status", "draft").put("issueDate", LocalDate.now().toString())
            .put("paidCents", 0).put("payments", JSONArray()).put("fiscalState", "").put("eor", "").put("zoi", "")
            .put("stockPostingState", "").put("lines", JSONArray((0 until lines.length()).map { JSONObject(lines.getJSONObject(it).toString()).put("id", call.state.nextId()) }))
        company.invoices += copy
        JSONObject().put("invoice", copy)
    }
    "emailPreview" -> call.company("invoice.write").let { company ->
        val invoice = issued(company, call)
        JSONObject().put("to", invoice.optString("recipientEmail"))
            .put("from", company.settings.optString("sellerEmail").ifBlank { call.user().email })
            .put("locale", call.body.optString("locale").ifBlank { invoice.optString("locale", "sl") })
    }
    "email" -> call.company("invoice.write").let { company ->
        val invoice = issued(company, call)
        val to = invoice.optString("recipientEmail")
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(to)) throw PortalError(422, "invalid_email", "Prejemnik nima veljavnega e-poštnega naslova.")
        invoice.put("emails", (invoice.optJSONArray("emails") ?: JSONArray()).put(JSONObject().put("to", to)
            .put("locale", call.body.optString("locale")).put("at", java.time.LocalDateTime.now().toString())))
        JSONObject().put("message", "Račun ${invoice.optString("number")} je poslan na $to.")
    }
    "share" -> call.company("invoice.write").let { company ->
        val invoice = issued(company, call)
        val token = ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        val expires = LocalDate.now().plusDays(30).toString()
        invoice.put("shareTokens", (invoice.optJSONArray("shareTokens") ?: JSONArray()).put(JSONObject().put("token", token).put("expiresAt", expires)))
        val host = System.getProperty("dir.portal.host") ?: "localhost"
        val locale = call.body.optString("locale").ifBlank { "sl" }
        JSONObject().put("url", "https://$host/api/invoice-document.php?id=${invoice.optLong("id")}&t=$token&download=pdf&lang=$locale")
            .put("expiresAt", expires).put("invoiceNumber", invoice.optString("number"))
    }
    "setRecurrence" -> call.company("invoice.write").let { company ->
        val invoice = issued(company, call)
        val frequency = call.body.optString("frequency")
        if (frequency !in setOf("none", "daily", "weekly", "monthly")) throw PortalError(422, "invalid_frequency", "Neveljavno ponavljanje.")
        invoice.put("recurrence", JSONObject().put("frequency", frequency))
        JSONObject().put("recurrence", invoice.getJSONObject("recurrence")).put("invoice", invoice)
    }
    "fiscalize" -> call.company("invoice.write").let { company ->
        val invoice = issued(company, call)
        if (invoice.optString("eor").isBlank() && invoice.optString("fiscalState") != "not_required") {
            if (!furs(company).getBoolean("ready")) throw PortalError(409, "furs_not_ready", "FURS ni pripravljen: preverite potrdilo in davčno številko.")
            val zoi = invoice.optString("zoi").ifBlank { UUID.randomUUID().toString().replace("-", "") }
            // The EOR here is a name-based UUID made from the ZOI, and a missing ZOI is filled
            // with a random one, so this stub sends nothing to FURS. In FURS fiscal verification,
            // the issuer computes the ZOI using its certificate, and FURS assigns the EOR in its
            // reply.
            invoice.put("zoi", zoi).put("fiscalState", "confirmed").put("eor", UUID.nameUUIDFromBytes(zoi.toByteArray()).toString())
        }
        JSONObject().put("invoice", invoice)
    }
    else -> call.unknownAction()
}

private fun invoice(company: Company, call: Call): JSONObject =
    company.invoices.firstOrNull { it.optLong("id") == call.body.optLong("id") } ?: throw PortalError(404, "not_found", "Računa ni.")

private fun issued(company: Company, call: Call): JSONObject = invoice(company, call).also {
    if (it.optString("status") == "draft") throw PortalError(409, "draft", "Osnutek še ni izdan.")
}

private fun payments(invoice: JSONObject): List<JSONObject> =
    invoice.optJSONArray("payments")?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }.orEmpty()

/** A received payment; the same requestId again returns the payment recorded the first time. */
private fun addPayment(call: Call): JSONObject {
    val company = call.company("invoice.write")
    val invoice = issued(company, call)
    val body = call.body
    val requestId = body.optString("requestId")
    if (requestId.isBlank()) throw PortalError(422, "invalid_payment", "Manjka oznaka poskusa.")
    val payment = payments(invoice).firstOrNull { it.optString("requestId") == requestId } ?: run {
        val amount = body.optLong("amountCents")
        val open = invoice.optLong("grossCents") - invoice.optLong("paidCents")
        fun refuse(message: String): Nothing = throw PortalError(422, "invalid_payment", message)
        if (invoice.optString("docType", "invoice") !in setOf("invoice", "advance_invoice") || invoice.optLong("stornoId") > 0) refuse("Račun ne sprejema plačil.")
        if (amount !in 1..open) refuse("Znesek mora biti pozitiven in največ odprti znesek.")
        if (body.optString("currency") != invoice.optString("currency", "EUR")) refuse("Valuta se ne ujema z računom.")
        if (runCatching { LocalDate.parse(body.optString("paidOn")) }.isFailure) refuse("Datum plačila ni veljaven.")
        if (body.optString("method") !in setOf("transfer", "cash", "card", "revolut", "paypal", "other")) refuse("Način plačila ni veljaven.")
        JSONObject().put("id", call.state.nextId()).put("invoiceId", invoice.optLong("id")).put("requestId", requestId)
            .put("amountCents", amount).put("currency", body.optString("currency")).put("paidOn", body.optString("paidOn"))
            .put("method", body.optString("method")).put("reference", body.optString("reference")).put("note", body.optString("note"))
            .also {
                invoice.put("payments", (invoice.optJSONArray("payments") ?: JSONArray()).put(it))
                invoice.put("paidCents", invoice.optLong("paidCents") + amount)
            }
    }
    return JSONObject().put("requestId", requestId).put("paymentId", payment.optLong("id")).put("invoice", invoice)
}

/** The storno draft of a whole unpaid invoice: its lines with the quantity negated, linked both ways. */
private fun prepareStorno(call: Call): JSONObject {
    val company = call.company("invoice.write")
    val source = issued(company, call)
    company.invoices.firstOrNull { it.optLong("id") == source.optLong("stornoId") }?.let { return JSONObject().put("invoice", it) }
    if (source.optString("docType", "invoice") != "invoice" || source.optLong("grossCents") <= 0) {
        throw PortalError(409, "not_reversible", "Stornirati je mogoče samo izdan račun s pozitivnim zneskom.")
    }
    if (source.optLong("paidCents") > 0) throw PortalError(409, "paid", "Plačanega računa ni mogoče stornirati.")
    val lines = source.optJSONArray("lines") ?: JSONArray()
    val draft = JSONObject(source.toString())
    listOf("sellerSnapshot", "emails", "shareTokens", "recurrence", "zoi", "eor").forEach { draft.remove(it) }
    draft.put("id", call.state.nextId()).put("number", "").put("docType", "storno").put("status", "draft")
        .put("issueDate", LocalDate.now().toString()).put("reversesInvoiceId", source.optLong("id")).put("paidCents", 0)
        .put("payments", JSONArray()).put("fiscalState", "")
        .put("lines", JSONArray((0 until lines.length()).map { index ->
            val line = JSONObject(lines.getJSONObject(index).toString()).put("id", call.state.nextId())
            line.put("quantity", line.optString("quantity", "1").toBigDecimal().negate().stripTrailingZeros().toPlainString())
            line.optString("quantityExpression").trim().takeIf { it.isNotBlank() }?.let { line.put("quantityExpression", if (it.startsWith("-")) it.drop(1) else "-$it") }
            line
        }))
    listOf("netCents", "vatCents", "grossCents").forEach { draft.put(it, -source.optLong(it)) }
    company.invoices += draft
    source.put("stornoId", draft.optLong("id")).put("stornoStatus", "draft")
    return JSONObject().put("invoice", draft)
}
