/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * received-invoice-admin.php as far as purchases read it — a supplier's invoice as the portal keeps
 * it after reading and classifying it (receivedGet), and the bytes of its attached original
 * (receivedDocument). The invoices are the company's stored ones (ReceivedBook, filled by tests).
 */
package com.valmevia.dir.portal

import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** The company's received invoices, in the form receivedGet returns, and their attachments' bytes. */
class ReceivedBook {
    val invoices = mutableListOf<JSONObject>()
    /** sha256 → the attachment's bytes. */
    val files = mutableMapOf<String, ByteArray>()
    /** Scan-relay replies by requestId (ScanRelay.kt); replies still to lose, as a broken connection would. */
    val scanReads = mutableMapOf<String, JSONObject>()
    var dropScanReplies = 0
    /** The supplier template (its reviewed data) each read was guided by, null for none, by requestId. */
    val scanTemplates = mutableMapOf<String, JSONObject?>()
    /** Classification replies still to lose after the classification is stored (ReceivedIntakeAdmin.kt). */
    var dropClassifyReplies = 0
    /** Supplier rules by supplier (ReceivedWorkflowAdmin.kt). */
    val rules = mutableMapOf<String, JSONObject>()
    /** Receipts of local-original imports by "installation_id:request_uuid" (ReceivedLocalSourceAdmin.kt). */
    val localRequests = mutableMapOf<String, JSONObject>()
    /** Import and revise replies still to lose after the receipt is kept. */
    var dropImportReplies = 0

    fun invoice(id: String) = invoices.firstOrNull { it.getString("public_id") == id }
        ?: throw PortalError(404, "not_found", "Prejeti račun ne obstaja.")
}

/** Stores a read draft invoice: its [candidate] (header and lines), one classification per line, and attachments (name → PDF bytes). */
fun Company.addReceived(candidate: JSONObject, classifications: List<String>, vararg attachments: Pair<String, ByteArray>): JSONObject {
    val files = attachments.map { (name, bytes) ->
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        received.files[sha] = bytes
        JSONObject().put("sha256", sha).put("filename", name).put("mime", "application/pdf")
    }
    return JSONObject().put("public_id", UUID.randomUUID().toString()).put("org_id", id).put("status", "draft")
        .put("classification_revision", 1).put("candidate", candidate).put("line_classifications", JSONArray(classifications))
        .put("expense_group", "").put("attachments", JSONArray(files)).also { received.invoices += it }
}

fun receivedInvoiceAdmin(call: Call): JSONObject {
    if (call.action in receivedIntakeActions) return receivedIntake(call)
    if (call.action in receivedWorkflowActions) return receivedWorkflow(call)
    if (call.action !in setOf("receivedGet", "receivedDocument")) call.unknownAction()
    val company = call.company("received.read")
    val invoice = company.received.invoice(call.body.optString("id"))
    return when (call.action) {
        "receivedGet" -> JSONObject().put("invoice", company.receivedView(invoice))
        else -> {
            val sha = call.body.optString("sha256")
            val attachment = invoice.getJSONArray("attachments").let { list -> (0 until list.length()).map(list::getJSONObject) }
                .firstOrNull { it.getString("sha256") == sha } ?: throw PortalError(404, "not_found", "Priloga ne obstaja.")
            val bytes = company.received.files.getValue(sha)
            JSONObject().put("document", JSONObject(attachment.toString()).put("byte_count", bytes.size)
                .put("content_base64", Base64.getEncoder().encodeToString(bytes)))
        }
    }
}
