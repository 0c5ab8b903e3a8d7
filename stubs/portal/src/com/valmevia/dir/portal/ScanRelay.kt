/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * mobile-invoice-scan, the relay that reads an invoice photo with dIR's key. capabilities says
 * whether the company's plan (365/Corp) and rights allow it; extract reads the image
 * (InvoiceImageReader) and keeps the reply under the request's id; status answers a request again
 * by its id ("absent" when it never arrived). A test may set ReceivedBook.dropScanReplies to lose
 * that many replies after they are kept, as a broken connection would.
 */
package com.valmevia.dir.portal

import org.json.JSONObject

fun scanRelay(call: Call): JSONObject {
    if (call.action !in setOf("capabilities", "extract", "status")) call.unknownAction()
    val company = call.company("received.read")
    if (call.body.optLong("orgId") != company.id) throw PortalError(409, "org_changed", "Podjetje se je spremenilo.")
    val reply = JSONObject().put("orgId", company.id).put("model", "gpt-6-luna").put("effort", "medium")
    val ready = company.level >= 2 && call.can(company, "received.write")
    if (call.action == "capabilities") return reply.put("ready", ready)
    val requestId = call.body.getString("requestId")
    reply.put("requestId", requestId)
    if (call.action == "status") {
        return company.received.scanReads[requestId]?.let { reply.put("state", "completed").put("response", it) } ?: reply.put("state", "absent")
    }
    if (!ready) throw PortalError(403, "forbidden", "Branje s ključem dIR zahteva paket 365/Corp.")
    company.received.scanTemplates[requestId] = call.body.optJSONObject("template")
    val response = company.received.scanReads.getOrPut(requestId) { InvoiceImageReader.reply(InvoiceImageReader.read(call.body.getString("image_base64"))) }
    if (company.received.dropScanReplies > 0) {
        company.received.dropScanReplies--
        throw PortalError(502, "bad_gateway", "Povezava je prekinjena.")
    }
    return reply.put("state", "completed").put("response", response)
}
