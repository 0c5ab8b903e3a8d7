/*
 * Holds the filters for a business report as string fields, where an empty string means no filter.
 * Helpers such as selectReport, selectPremise, drill and period each return a changed copy and
 * never modify the current query. validate checks every field, and queryString runs it before
 * encoding the non-empty fields as URL parameters. fromJson rebuilds a query from a JSONObject
 * such as the one json produces, and restores the report and dateBasis defaults when those are
 * blank.
 */
package com.valmevia.dir.android

import java.net.URLEncoder
import java.time.LocalDate
import org.json.JSONObject
import kotlin.text.Regex
import kotlin.text.RegexOption

data class BusinessReportQuery(
    val report: String = "documents",
    val from: String = "",
    val to: String = "",
    val dateBasis: String = "issue",
    val premise: String = "",
    val device: String = "",
    val docType: String = "",
    val payment: String = "",
    val method: String = "",
    val currency: String = "",
    val partner: String = "",
    val item: String = "",
    val vatBps: String = "",
    val search: String = "",
    val cancelled: String = "",
    val partnerKey: String = "",
    val itemKey: String = ""
) {
    /**
     * The insertion order here sets the parameter order in queryString, and this key set is what
     * the length and NUL check in validate walks over.
     */
    fun values(): Map<String, String> = linkedMapOf(
        "report" to report,
        "from" to from,
        "to" to to,
        "dateBasis" to dateBasis,
        "premise" to premise,
        "device" to device,
        "docType" to docType,
        "payment" to payment,
        "method" to method,
        "currency" to currency,
        "partner" to partner,
        "item" to item,
        "vatBps" to vatBps,
        "search" to search,
        "cancelled" to cancelled,
        "partnerKey" to partnerKey,
        "itemKey" to itemKey
    )

    fun json(): JSONObject = JSONObject(values())

    fun validate() {
        require(report in reportKeys) { "Neznano poročilo." }
        require(ExportPolicy.validOptionalDate(from) && ExportPolicy.validOptionalDate(to)) { "Vnesite veljaven datum LLLL-MM-DD." }
        // Dates are compared as strings, which matches calendar order for zero-padded
        // year-month-day text: "2024-01-31" <= "2024-02-01". A blank bound is left open.
        require(from.isBlank() || to.isBlank() || from <= to) { "Datum od je za datumom do." }
        require(dateBasis in setOf("issue", "service")) { "Neveljavna osnova datuma." }
        require(docType in setOf("", "invoice", "advance_invoice", "credit_note", "storno")) { "Neveljavna vrsta dokumenta." }
        require(payment in setOf("", "open", "paid", "overdue", "unpaid", "partial")) { "Neveljavno stanje plačila." }
        require(currency.isEmpty() || currency.matches(Regex("[A-Z]{3}"))) { "Neveljavna valuta." }
        // One to five digits are allowed, so values run from 0 to 99999, and leading zeros are
        // accepted.
        require(vatBps.isEmpty() || vatBps.matches(Regex("[0-9]{1,5}"))) { "Neveljavna stopnja DDV." }
        require(cancelled in setOf("", "include")) { "Neveljaven filter storna." }
        // Accepted forms are "id:" with a positive integer that has no leading zero, "tax:" with
        // digits, or "name:" with any non-empty text. DOT_MATCHES_ALL lets that text include
        // newlines.
        require(partnerKey.isEmpty() || partnerKey.matches(Regex("(?:id:[1-9][0-9]*|tax:[0-9]+|name:.+)", RegexOption.DOT_MATCHES_ALL))) { "Neveljaven izbor stranke." }
        require(itemKey.isEmpty() || itemKey.matches(Regex("(?:id:[1-9][0-9]*|desc:.+)", RegexOption.DOT_MATCHES_ALL))) { "Neveljaven izbor artikla." }
        require(values().all { (_, value) -> value.length <= 500 && '\u0000' !in value }) { "Filter je predolg." }
        require(listOf(premise, device, partner, item, method, search).all { it.length <= 120 }) { "Besedilni filter lahko vsebuje največ 120 znakov." }
    }

    /**
     * An invalid field makes validate throw IllegalArgumentException before anything is built.
     * Setting report "vat" and from "2024-01-01" yields
     * "report=vat&from=2024-01-01&dateBasis=issue", because the default dateBasis is non-empty.
     */
    fun queryString(): String {
        validate()
        return values().filterValues { it.isNotEmpty() }
            .entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
    }

    /**
     * Choosing "payments" clears the payment filter, while every other report keeps it.
     */
    fun selectReport(key: String): BusinessReportQuery =
        copy(report = key, payment = if (key == "payments") "" else payment)

    /**
     * Any device filter is dropped whenever the premise changes.
     */
    fun selectPremise(value: String): BusinessReportQuery = copy(premise = value, device = "")

    /**
     * Only drillKeys entries are taken from the map. In the map sum, later entries win, so the
     * drilled values replace current ones and report is always forced to "documents". A bad
     * drilled value makes validate throw.
     */
    fun drill(values: Map<String, String>): BusinessReportQuery {
        val selected = linkedMapOf<String, String>()
        for ((key, value) in values) if (key in drillKeys) selected[key] = value
        val next = fromJson(JSONObject(this.values() + selected + ("report" to "documents")))
        next.validate()
        return next
    }

    /**
     * Unknown presets return this query unchanged. For "lastMonth", today 2024-03-15 gives from
     * 2024-02-01 to 2024-02-29, because lengthOfMonth accounts for leap years.
     */
    fun period(preset: String, today: LocalDate = LocalDate.now()): BusinessReportQuery = when (preset) {
        "all" -> copy(from = "", to = "")
        "today" -> copy(from = today.toString(), to = today.toString())
        "month" -> copy(from = today.withDayOfMonth(1).toString(), to = today.toString())
        "year" -> copy(from = today.withDayOfYear(1).toString(), to = today.toString())
        "lastMonth" -> {
            val first = today.minusMonths(1).withDayOfMonth(1)
            copy(from = first.toString(), to = first.withDayOfMonth(first.lengthOfMonth()).toString())
        }
        else -> this
    }

    companion object {
        /**
         * validate checks report against this set, so a new report key must be added here first.
         */
        val reportKeys = setOf("documents", "partners", "premises", "items", "days", "months", "vat", "methods", "doctypes", "open", "payments")
        private val drillKeys = setOf("from", "to", "premise", "device", "partnerKey", "itemKey", "vatBps", "currency", "method", "docType")
        fun fromJson(j: JSONObject): BusinessReportQuery = BusinessReportQuery(
            report = j.text("report").ifBlank { "documents" },
            from = j.text("from"),
            to = j.text("to"),
            dateBasis = j.text("dateBasis").ifBlank { "issue" },
            premise = j.text("premise"),
            device = j.text("device"),
            docType = j.text("docType"),
            payment = j.text("payment"),
            method = j.text("method"),
            currency = j.text("currency"),
            partner = j.text("partner"),
            item = j.text("item"),
            vatBps = j.text("vatBps"),
            search = j.text("search"),
            cancelled = j.text("cancelled"),
            partnerKey = j.text("partnerKey"),
            itemKey = j.text("itemKey")
        )
    }
}
