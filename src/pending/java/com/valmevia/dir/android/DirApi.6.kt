/*
 * Recovers invoice, payment and portal-write operations by sending JSON actions through call
 * inside businessIo. Write paths are issuing an invoice, applying stock, setting recurrence,
 * fiscalizing and adding a payment. Read paths re-read the server state. Receipt operations are
 * first checked against the market, the company bound to the thread and the signed-in user.
 * recoverPortalWrite turns a journaled write into a read-only request. It resolves the journal
 * entry only once the response proves the read succeeded.
 */
package com.valmevia.dir.android

import org.json.JSONObject

// Invoice, payment, receipt and portal-write recovery operations of DirApi. They run through
// businessIo and use these members declared elsewhere in the class:
//   val market: DirMarket
//   suspend fun <T> businessIo(block: suspend () -> T): T
//   fun whoAmISync(): Session
//   fun call(endpoint: String, payload: JSONObject, companyId: Long? = null, ...): JSONObject
class DirApi {
    /**
     * Journal of portal writes. recoverPortalWrite removes an entry through resolve only after a
     * verified read-back.
     */
    private val writes: PortalWriteJournal
    /** Company that the current worker thread's portal request is bound to. */
    private val requestCompany: ThreadLocal<Long>

    /**
     * The paymentMethod field is added only when a payment is given and its complete flag is true.
     * The result comes from applyInvoiceStock, so the caller gets the invoice as re-read after
     * stock is applied, not the one returned by the issue call.
     */
    suspend fun issueInvoice(id: Long, payment: IssuePayment? = null): Invoice = businessIo {
        val body = JSONObject().put("action", "issue").put("id", id)
        if (payment?.complete == true) body.put("paymentMethod", payment.method)
        val invoice = call("invoice-admin.php", body).getJSONObject("invoice").toInvoice()
        applyInvoiceStock(invoice.id)
    }

    suspend fun invoiceDefaults(): InvoiceDefaults = businessIo {
        InvoiceDefaults.parse(call("invoice-admin.php", JSONObject().put("action", "defaults")))
    }

    /**
     * Two calls in fixed order: applyStock first, whose response is ignored, then get. The
     * returned invoice therefore reflects the stock step.
     */
    suspend fun applyInvoiceStock(id: Long): Invoice = businessIo {
        call("invoice-admin.php", JSONObject().put("action", "applyStock").put("id", id))
        call("invoice-admin.php", JSONObject().put("action", "get").put("id", id))
            .getJSONObject("invoice").toInvoice()
    }

    suspend fun setRecurrence(id: Long, frequency: String?): JSONObject = businessIo {
        call("invoice-admin.php", JSONObject().put("action", "setRecurrence").put("id", id).put("frequency", frequency ?: ""))
    }

    /**
     * Returns the invoice object carried in the fiscalize response itself, without a second read.
     */
    suspend fun fiscalizeInvoice(id: Long): Invoice = businessIo {
        call("invoice-admin.php", JSONObject().put("action", "fiscalize").put("id", id))
            .getJSONObject("invoice").toInvoice()
    }

    /**
     * The operator check runs before call, so no paymentAdd is sent for another market, company or
     * user.
     */
    suspend fun addPayment(intent: ManualReceipt): Invoice = businessIo {
        requireReceiptOperator(intent)
        val response = call("invoice-admin.php", intent.payload("paymentAdd"))
        response.getJSONObject("invoice").toInvoice()
    }

    /**
     * Reads back whether a manual receipt was recorded. The server must echo the same requestId
     * and invoiceId and include a receipt key, which may be null. The returned invoice must match
     * the intent's id and currency. Otherwise require throws IllegalArgumentException.
     */
    suspend fun readPaymentRequest(intent: ManualReceipt): ManualReceiptReadback = businessIo {
        requireReceiptOperator(intent)
        val response = call("invoice-admin.php", intent.payload("paymentRequest"))
        require(response.text("requestId") == intent.requestId &&
            response.long("invoiceId") == intent.invoiceId && response.has("receipt")) {
            "Prejem ni bil zanesljivo preverjen."
        }
        val invoice = response.getJSONObject("invoice").toInvoice()
        require(invoice.id == intent.invoiceId && invoice.currency == intent.currency) {
            "Portal je vrnil drug račun."
        }
        // The has check above accepts an explicit null, so isNull separates "no receipt recorded"
        // from a receipt object. Only a present receipt is validated, and it alone sets the
        // readback flag to true.
        val receipt = if (response.isNull("receipt")) null else response.getJSONObject("receipt")
        receipt?.let(intent::validateReceipt)
        ManualReceiptReadback(invoice, receipt != null)
    }

    /**
     * Two requirements are checked in order. First, the intent's market and company must equal
     * this API's market and the thread's bound company. Second, the intent must belong to the
     * current session.
     */
    private fun requireReceiptOperator(intent: ManualReceipt) {
        require(intent.market == market.countryCode && intent.company == requestCompany.get()) { "Poskus pripada drugemu podjetju." }
        require(intent.belongsTo(whoAmISync(), market.countryCode)) { "Preverjanje prejema zahteva izvirnega uporabnika in podjetje." }
    }

    /**
     * The record must match the session's organisation, the thread's company, the operator email
     * (case-insensitive) and the market. Otherwise nothing is called.
     */
    suspend fun recoverPortalWrite(record: PortalWriteJournal.Record): String = businessIo {
        val session = whoAmISync()
        require(record.company == session.org.id &&
            record.company == requestCompany.get() &&
            record.operator.equals(session.email, true) &&
            record.market == market.countryCode) { "Poskus pripada drugi prijavi ali podjetju." }
        // Branch-specific fields are added here during the when. For example, an invoice-admin
        // record with payload id 42 becomes {id: 42, action: "get"}, while id 0 becomes a list
        // request.
        val request = JSONObject()
        // Read-only counterpart of the journaled write, so the saved state is checked instead of resent.
        val action = when (record.endpoint) {
            "invoice-admin.php" -> if (record.payload.long("id") > 0L) { request.put("id", record.payload.long("id")); "get" } else "list"
            "crm-admin.php", "pricelist-admin.php" -> "list"
            "production-admin.php" -> if (record.action in setOf("saveBom", "deleteBom")) "boms" else "orders"
            "workspace-admin.php" -> when (record.action) {
                "createPass" -> "entryBootstrap"
                "createOrder" -> { request.put("workspace", record.payload.text("workspace")); "posBootstrap" }
                else -> "bootstrap"
            }.also { request.put("installationUuid", record.payload.text("installationUuid")) }
            "service-admin.php" -> "bootstrap"
            "auth-api.php" -> "passwordChangeStatus".also {
                // Both the request UUID and the expected session version come from the journaled
                // payload, so the status read targets that same password change.
                request.put("requestUuid", record.payload.text("requestUuid"))
                    .put("expectedSessionVersion", record.payload.long("expectedSessionVersion"))
            }
            "bank-admin.php" -> when (record.action) {
                "fetchMail" -> "mailbox"
                "setCategory" -> "transactionDetail".also { request.put("transactionId", record.payload.long("transactionId")) }
                else -> "overview"
            }
            "settings-admin.php" -> "get"
            else -> throw IllegalStateException("Za ta poskus ni dovoljenega lokalnega preverjanja.")
        }
        // The action is put last, after any branch has added its own fields.
        val response = call(record.endpoint, request.put("action", action))
        // The read counts only if the response carries the section that the action returns.
        val verified = when (action) {
            "get" -> response.optJSONObject(if (record.endpoint == "settings-admin.php") "values" else "invoice") != null
            "posBootstrap" -> response.optJSONArray("orders") != null
            "entryBootstrap" -> response.optJSONArray("passes") != null
            "orders", "boms", "list" -> response.optJSONArray("items") != null
            "transactionDetail" -> response.optJSONObject("transaction") != null
            "mailbox" -> response.has("configured")
            "passwordChangeStatus" -> response.text("requestUuid") == record.payload.text("requestUuid") &&
                response.long("userId") == record.payload.long("userId") && response.long("orgId") == record.company &&
                response.text("state") in setOf("committed", "not_committed", "changed_elsewhere", "superseded")
            "overview" -> response.optJSONObject("metrics") != null
            else -> response.optJSONArray("jobs") != null || response.optJSONArray("workspaceEntitlements") != null
        }
        // Throwing here skips writes.resolve, so the record stays journaled.
        require(verified) { "Shranjeno stanje ni bilo veljavno prebrano. Poskus ostaja zaklenjen." }
        // For settings, the stored values and the attempted values are both parsed with
        // toInvoiceSettings and compared. Only equal results produce the matching message.
        val detail = if (record.endpoint == "settings-admin.php")
            if (response.getJSONObject("values").toInvoiceSettings() == record.payload.getJSONObject("values").toInvoiceSettings())
                " Shranjene nastavitve ustrezajo poskusu." else " Shranjene nastavitve se razlikujejo; ohranjenega vnosa ne ponavljajte brez pregleda."
        else if (action == "passwordChangeStatus") " Stanje spremembe gesla: ${response.text("state")}."
        else " Preglejte trenutni register pred morebitno novo spremembo."
        // Reached only after verification. The write itself is never re-sent.
        writes.resolve(record)
        "Lokalno stanje '${record.action}' je prebrano; sprememba ni bila ponovno poslana.$detail"
    }

}
