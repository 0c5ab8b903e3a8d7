/*
 * Wraps the bank, stock, workspace and service admin endpoints as suspend functions. Each body
 * runs inside businessIo and sends call a JSON object whose "action" field picks the operation on
 * that endpoint's script. The bank and stock-valuation calls turn the JSON reply into app models.
 * The generic request methods instead return the raw JSONObject, which the caller then reads.
 */
package com.valmevia.dir.android

import android.util.Base64
import org.json.JSONObject

// This file shows part 8 of 11 of the DirApi class. The other parts hold the rest of its members.
// This part holds the suspend calls that read and change bank, stock, workspace and service data
// through the API. It uses these members declared in other parts:
//   private suspend fun <T> businessIo(block: suspend () -> T): T
//   private fun call(script: String, fields: JSONObject, ...): JSONObject  (the trailing parameters have defaults)
class DirApi {

    /**
     * The overview and transactions requests run one after the other in one businessIo block, and
     * the result merges both replies. The reply must contain "metrics" and "balances", or the
     * getters throw JSONException. Each count uses optInt, so a missing count becomes 0.
     */
    suspend fun bankOverview(): BankOverview = businessIo {
        val overview = call("bank-admin.php", JSONObject().put("action", "overview"))
        val transactions = call("bank-admin.php", JSONObject().put("action", "transactions"))
        val metrics = overview.getJSONObject("metrics")
        val balances = overview.getJSONArray("balances").objects().map {
            BankBalance(
                currency = it.text("currency"),
                currentCents = it.long("currentBalanceCents"),
                availableCents = it.long("availableBalanceCents"),
            )
        }
        BankOverview(
            balances = balances,
            metrics = BankMetrics(
                needsAttention = metrics.optInt("needsAttention"),
                suggested = metrics.optInt("suggested"),
                pending = metrics.optInt("pending"),
                transactionsToday = metrics.optInt("transactionsToday"),
            ),
            transactions = transactions.getJSONArray("items").objects().map { it.toBankTransaction() },
        )
    }

    suspend fun bankDetail(id: Long): BankDetail = businessIo {
        val detail = call("bank-admin.php", JSONObject()
            .put("action", "transactionDetail")
            .put("transactionId", id))
        // Missing "allocations" or "documents" arrays become empty lists, but a missing
        // "transaction" object throws.
        BankDetail(
            transaction = detail.getJSONObject("transaction").toBankTransaction(),
            allocations = (detail.optJSONArray("allocations")?.objects() ?: emptyList()).map {
                // Only invoice targets get a numeric targetId, and every other type gets 0, while
                // targetPublicId keeps the raw text for all types. A blank label falls back to the
                // type, so a blank "targetLabel" on an "invoice" target shows "invoice".
                BankAllocation(
                    targetId = if (it.text("targetType") == "invoice") it.long("targetId") else 0,
                    targetLabel = it.text("targetLabel").ifBlank { it.text("targetType") },
                    amountCents = it.long("amountCents"),
                    targetType = it.text("targetType"),
                    targetPublicId = it.text("targetId"),
                )
            },
            documents = (detail.optJSONArray("documents")?.objects() ?: emptyList()).map {
                BankEvidence(it.long("id"), it.text("filename"), it.text("mime"))
            },
        )
    }

    suspend fun setBankCategory(id: Long, category: String) = businessIo {
        call("bank-admin.php", JSONObject()
            .put("action", "setCategory")
            .put("transactionId", id)
            .put("category", category))
        // The explicit Unit drops the call's reply, so this function returns Unit rather than a
        // JSONObject.
        Unit
    }

    suspend fun bankEvidence(document: BankEvidence): ExportDocument = businessIo {
        val report = call("bank-admin.php", JSONObject()
            .put("action", "evidenceFile")
            .put("documentId", document.id))
        // The file body arrives as base64 text and is decoded with the DEFAULT flag. Malformed
        // text makes Base64.decode throw IllegalArgumentException.
        ExportDocument(
            filename = report.text("filename"),
            mime = report.text("mime"),
            body = Base64.decode(report.text("contentBase64"), Base64.DEFAULT),
        )
    }

    suspend fun runBankReconciliation(): String = businessIo {
        // Only the server's "message" text is returned, for display.
        call("bank-admin.php", JSONObject().put("action", "runReconciliation")).text("message")
    }

    suspend fun fetchBankMail(): String = businessIo {
        call("bank-admin.php", JSONObject().put("action", "fetchMail")).text("message")
    }

    suspend fun stockOverview(): StockOverview = businessIo {
        val response = call("stock-admin.php", JSONObject().put("action", "valuation"))
        StockOverview(
            method = response.text("method"),
            methodLabel = response.text("methodLabel"),
            totalCents = response.long("totalCents"),
            negativeStockVarianceCents = response.long("negativeStockVarianceCents"),
            items = (response.optJSONArray("items")?.objects() ?: emptyList()).map { it.toStockItem() },
        )
    }

    /**
     * Copying fields through toString leaves the caller's object unchanged, and the action
     * argument overrides any "action" key in it. For example, fields {"action":"x","sku":7} with
     * action "adjust" send {"action":"adjust","sku":7}.
     */
    suspend fun stockRequest(action: String, fields: JSONObject = JSONObject()): JSONObject = businessIo {
        call("stock-admin.php", JSONObject(fields.toString()).put("action", action))
    }

    suspend fun workspaceRequest(
        action: String,
        installation: String?,
        fields: JSONObject = JSONObject(),
    ): JSONObject = businessIo {
        // When installation is null, org.json's put removes the "installationUuid" key instead of
        // sending a null value.
        call("workspace-admin.php", JSONObject(fields.toString())
            .put("action", action).put("installationUuid", installation))
    }

    suspend fun serviceRequest(action: String, fields: JSONObject = JSONObject()): JSONObject = businessIo {
        call("service-admin.php", JSONObject(fields.toString()).put("action", action))
    }

}
