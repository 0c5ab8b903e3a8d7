/*
 * Holds report filter choices and turns them, with a from/to date range, into a URL-encoded query
 * string after checking the dates.
 */
package com.valmevia.dir.android

import java.net.URLEncoder

data class ReportFilters(
    val dateBasis: String = "issue",
    val docType: String = "all",
    val premise: String = "",
    val search: String = ""
) {
    fun query(from: String, to: String): String {
        if (!ExportPolicy.validOptionalDate(from) || !ExportPolicy.validOptionalDate(to)) {
            throw IllegalArgumentException("Datum mora biti LLLL-MM-DD.")
        }
        // Compares the dates as strings, relying on the fixed-width date format checked above.
        if (from.isNotBlank() && to.isNotBlank() && from > to) {
            throw IllegalArgumentException("Datum od mora biti pred datumom do.")
        }
        // Blank pairs are dropped, so defaults with empty dates give dateBasis=issue&docType=all.
        return listOf(
            "from" to from,
            "to" to to,
            "dateBasis" to dateBasis,
            "docType" to docType,
            "premise" to premise,
            "search" to search
        )
            .filter { it.second.isNotBlank() }
            .joinToString("&") { (key, value) ->
                "$key=${URLEncoder.encode(value, "UTF-8")}"
            }
    }
}
