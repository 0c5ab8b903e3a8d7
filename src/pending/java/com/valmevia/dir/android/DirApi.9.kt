/*
 * Wraps requests for production orders, invoice shares, support screenshots and invoice PDFs as
 * suspend functions. Most run inside businessIo, while the public invoice PDF download and check
 * switch to Dispatchers.IO directly. Production order requests all post to production-admin.php
 * and pick the operation with the "action" field.
 */
package com.valmevia.dir.android

import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/*
 * This part of DirApi holds the requests for production orders, invoice
 * shares, support screenshots and invoice PDF downloads and checks.
 * The members it uses, declared elsewhere in the class:
 *
 *   private suspend fun <T> businessIo(block: suspend () -> T): T
 *   private fun call(endpoint: String, body: JSONObject, expectedCompanyId: Long? = null, readTimeoutMs: Int = 25000): JSONObject
 */
class DirApi {

    suspend fun productionOrders(): List<ProductionOrder> = businessIo {
        // Each element of the response's items array becomes one ProductionOrder.
        objects(call("production-admin.php", JSONObject().put("action", "orders")).getJSONArray("items"))
            .map { it.toProductionOrder() }
    }

    // Sends a copy of the fields so the caller's object is left unchanged.
    suspend fun productionRequest(action: String, fields: JSONObject = JSONObject()): JSONObject = businessIo {
        // The action is put after copying, so it replaces any "action" key passed in fields.
        call("production-admin.php", JSONObject(fields.toString()).put("action", action))
    }

    /**
     * No fallback is given here, so a blank message is returned as is.
     */
    suspend fun finishProductionOrder(id: Long): String = businessIo {
        text(
            call(
                "production-admin.php",
                JSONObject().put("action", "finishOrder").put("id", id)
            ),
            "message"
        )
    }

    suspend fun cancelProductionOrder(id: Long): String = businessIo {
        // A blank server message falls back to a fixed confirmation text.
        text(
            call(
                "production-admin.php",
                JSONObject().put("action", "cancelOrder").put("id", id)
            ),
            "message"
        ).ifBlank { "Delovni nalog je preklican." }
    }

    suspend fun createInvoiceShare(id: Long, locale: String = "sl"): InvoiceShare = businessIo {
        requestInvoiceShare(locale, id)
    }

    suspend fun uploadSupportScreenshot(
        screenshot: SupportScreenshot,
        surface: String,
        diagnostic: String
    ): String = businessIo { sendSupportScreenshot(screenshot, surface, diagnostic) }

    /**
     * Runs on Dispatchers.IO instead of businessIo.
     */
    suspend fun downloadInvoicePdf(share: InvoiceShare, id: Long): File = withContext(Dispatchers.IO) {
        fetchInvoicePdf(share, id)
    }

    suspend fun downloadAuthenticatedInvoicePdf(id: Long, locale: String): File = businessIo {
        fetchAuthenticatedInvoicePdf(id, locale)
    }

    // True when the file starts with the "%PDF-" header.
    internal fun isPdfFile(file: File): Boolean {
        // Files under five bytes cannot hold the header, so no stream is opened.
        if (file.length() < 5L) return false
        return FileInputStream(file).use { input ->
            val header = ByteArray(5)
            var total = 0
            // A read may return fewer bytes than asked, so this loops until five are in or the
            // stream ends.
            while (total < header.size) {
                val read = input.read(header, total, header.size - total)
                if (read < 0) break
                total += read
            }
            // If the stream ends early, total stays below five and the file is not treated as a
            // PDF.
            total == header.size && String(header, Charsets.US_ASCII) == "%PDF-"
        }
    }

    suspend fun verifyPublicInvoicePdf(url: String): Boolean = withContext(Dispatchers.IO) {
        checkPublicInvoicePdf(url)
    }

}
