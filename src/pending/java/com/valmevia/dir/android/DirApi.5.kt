/*
 * Wraps the portal's report-admin.php and invoice-admin.php endpoints as suspend calls inside
 * businessIo. Each call builds a JSON request keyed by "action" and parses the reply into model
 * objects. Report calls check before and after the request that the session's company is still the
 * requested one. Exports decode base64 file data into an ExportDocument. Invoice e-mail sending is
 * tracked through IntakeStore: it reserves an entry, marks it "uncertain", calls the portal,
 * re-verifies the actor and the reservation, and only then marks it "sent".
 */
package com.valmevia.dir.android

import android.util.Base64
import org.json.JSONObject

class DirApi {
    private val intake: IntakeStore

    suspend fun businessReport(companyId: Long, query: BusinessReportQuery): BusinessReportResult = businessIo {
        requireReportCompany(companyId)
        query.validate()
        // The parsed result must be for the same report kind that was asked for, otherwise require
        // throws before the result is returned.
        BusinessReportResult.parse(call("report-admin.php", query.json().put("action", "run"), companyId)).also { result ->
            require(result.report == query.report) { "Portal je vrnil drugo vrsto poročila." }
            // The session may have switched company while the report was running.
            requireReportCompany(companyId)
        }
    }

    suspend fun downloadBusinessReport(companyId: Long, query: BusinessReportQuery, format: String): ExportDocument =
        businessIo {
            requireReportCompany(companyId)
            query.validate()
            val response = call(
                "report-admin.php",
                query.json().put("action", "export").put("format", format),
                companyId,
            )
            // Repeated after the portal replies so that a file produced after a company switch is
            // never returned.
            requireReportCompany(companyId)
            // The format is passed through unchecked; "data" is base64 and is decoded with
            // Base64.DEFAULT.
            ExportDocument(format, response.text("fileName"), Base64.decode(response.text("data"), Base64.DEFAULT))
        }

    @Throws(ApiException::class)
    private fun requireReportCompany(companyId: Long) {
        // Zero or negative ids fail with IllegalArgumentException before any session lookup.
        require(companyId > 0L)
        // The id is compared against the org returned by whoAmISync; a mismatch becomes an
        // ApiException with status 409 and code "org_changed".
        if (whoAmISync().org.id != companyId) {
            throw ApiException(
                409,
                "org_changed",
                "Podjetje v seji se je spremenilo. Osvežite aplikacijo in preverite izbrano podjetje; poročilo ni prikazano.",
            )
        }
    }

    suspend fun downloadExport(
        format: ExportFormat,
        from: String,
        to: String,
        filters: ReportFilters = ReportFilters(),
    ): ExportDocument = businessIo {
        val response = call(
            "invoice-admin.php",
            filters.json().put("action", "export").put("from", from).put("to", to).put("format", format.name),
        )
        // format.name serves as both the requested format and the document's format label.
        ExportDocument(format.name, response.text("fileName"), Base64.decode(response.text("data"), Base64.DEFAULT))
    }

    suspend fun invoices(search: String = "", status: String = ""): InvoiceListing = businessIo {
        val response = call(
            "invoice-admin.php",
            JSONObject().put("action", "list").put("search", search).put("status", status),
        )
        val items = response.getJSONArray("items").objects().map { it.toInvoice() }.withStornoLinks()
        // A missing premiseDevices array yields an empty list, and optInt gives 0 documents when
        // the count is absent.
        val devices = (response.optJSONArray("premiseDevices")?.objects() ?: emptyList())
            .map {
                PremiseDevice(
                    it.text("premiseId"),
                    it.text("deviceId"),
                    it.optInt("documents"),
                    it.bool("issuable"),
                )
            }
            .filter { it.premiseId.isNotBlank() && it.deviceId.isNotBlank() }
        InvoiceListing(items, devices)
    }

    suspend fun invoice(id: Long): Invoice = businessIo {
        call("invoice-admin.php", JSONObject().put("action", "get").put("id", id))
            .getJSONObject("invoice")
            .toInvoice()
    }

    suspend fun prepareStorno(id: Long): Invoice = businessIo {
        call("invoice-admin.php", JSONObject().put("action", "prepareStorno").put("id", id))
            .getJSONObject("invoice")
            .toInvoice()
    }

    suspend fun duplicateInvoice(id: Long): Invoice = businessIo {
        call("invoice-admin.php", JSONObject().put("action", "duplicate").put("id", id))
            .getJSONObject("invoice")
            .toInvoice()
    }

    suspend fun saveInvoice(invoice: Invoice): Invoice = businessIo {
        call("invoice-admin.php", JSONObject().put("action", "save").put("invoice", invoice.toJson()))
            .getJSONObject("invoice")
            .toInvoice()
    }

    suspend fun invoiceEmailPreview(id: Long, locale: String): InvoiceEmailPreview = businessIo {
        val response = call(
            "invoice-admin.php",
            JSONObject().put("action", "emailPreview").put("id", id).put("locale", locale),
        )
        InvoiceEmailPreview(response.text("to"), response.text("from"), response.text("locale"))
    }

    suspend fun emailInvoice(id: Long, locale: String): String = businessIo {
        call("invoice-admin.php", JSONObject().put("action", "email").put("id", id).put("locale", locale))
            .text("message")
    }

    /** State of an earlier, still pending e-mail attempt for the invoice, or null if there is none. */
    fun invoiceEmailAttempt(s: Session, id: Long): String? {
        // With no pending entry the result is null. A pending entry without a draft is reported as
        // "uncertain".
        if (pendingIntake(s, "invoice-email:$id") == null) return null
        return intakeDraft(s, "invoice-email:$id")?.text("state") ?: "uncertain"
    }

    suspend fun reviewedInvoiceEmail(
        s: Session,
        id: Long,
        locale: String,
        confirmedRepeat: Boolean,
        preview: InvoiceEmailPreview,
    ): String = businessIo {
        verifyInvoiceEmailActor(s)
        val current = invoiceEmailPreview(id, locale)
        // The freshly fetched preview must equal the one the user reviewed, and both addresses
        // must be non-blank.
        require(current == preview && current.to.isNotBlank() && current.from.isNotBlank()) {
            "Prejemnik ali jezik se je spremenil. Znova preglejte potrditev."
        }
        val key = "invoice-email:$id"
        // An earlier pending attempt blocks sending unless confirmedRepeat is true. It is then
        // completed before the new reservation is made.
        pendingIntake(s, key)?.let { previous ->
            require(confirmedRepeat) {
                "Prejšnje pošiljanje je že evidentirano; najprej preglejte prejemnikovo pošto."
            }
            intake.complete(s, market.countryCode, key, previous)
        }
        // The attempt is recorded as uncertain before sending and only marked sent once the portal confirms it.
        val reservation = intake.reserve(s, market.countryCode, key, JSONObject().put("id", id).put("locale", locale))
        intake.saveDraft(s, market.countryCode, key, JSONObject().put("state", "uncertain"))
        val response = call(
            "invoice-admin.php",
            JSONObject().put("action", "email").put("id", id).put("locale", locale),
        )
        // Only a Boolean true "ok" passes; any other reply throws and leaves the draft at
        // "uncertain".
        require(response.get("ok") == true)
        verifyInvoiceEmailActor(s)
        // The stored entry is compared by its string form with this call's reservation. If another
        // attempt replaced it, this throws instead of marking it sent.
        require(pendingIntake(s, key)?.toString() == reservation.toString())
        intake.saveDraft(s, market.countryCode, key, JSONObject().put("state", "sent"))
        // A blank portal message falls back to a fixed confirmation text.
        response.text("message").ifBlank { "Portal je potrdil pošiljanje." }
    }

    /**
     * Runs before and after sending. The live session must be the same actor and org as s and must
     * hold "invoice.write".
     */
    private fun verifyInvoiceEmailActor(s: Session) {
        val session = whoAmISync()
        SessionContract.requireActor(s, session)
        require(session.org.id == s.org.id && "invoice.write" in session.capabilities)
        verifyScope()
    }
}
