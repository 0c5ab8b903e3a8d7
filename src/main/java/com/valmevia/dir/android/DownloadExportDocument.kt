/*
 * Produces a downloadable export file in the app's document directory. Payment-link formats are
 * built on the device: the payment XML export is downloaded, parsed by PaymentLinkReport and
 * rewritten as CSV or XML. All other formats are streamed straight from the export endpoint. In
 * both paths the output is written to a temp file, verifyScope runs before the document is
 * returned, and the temp file is deleted if any step fails.
 */
package com.valmevia.dir.android

import java.io.File
import java.net.URLEncoder
import org.json.JSONObject

internal suspend fun DirApi.downloadExportDocument(
    filters: ReportFilters, from: String, to: String, format: ExportFormat
): ExportDocument {
    // The filter query is only used by the direct-download path below.
    val query = filters.query(from, to)
    // Payment-link reports are built locally from the payment XML export.
    if (format.key.startsWith("payment-links-")) {
        val source = downloadExport(
            ExportFormat("cebelca-eracuni", "Plačila", "xml", "application/xml", ""),
            from, to, filters
        )
        try {
            // The whole file is read into memory next, so anything over 32,000,000 bytes is
            // refused first.
            if (source.file.length() > 32_000_000L)
                throw IllegalArgumentException("Izvoz je prevelik. Izberite krajše obdobje.")
            val audit = PaymentLinkReport.parse(source.file.readText())
            val output = File.createTempFile("dir-${format.key}-", ".${format.extension}", documentDir)
            try {
                output.writeText(if (format.extension == "csv") PaymentLinkReport.csv(audit) else PaymentLinkReport.xml(audit))
                verifyScope()
                return ExportDocument(output, format.mimeType, format.label)
            } catch (exception: Exception) {
                output.delete(); throw exception
            }
        } finally {
            // The downloaded source XML is removed whether building the report succeeds or throws.
            source.file.delete()
        }
    }
    // Empty dates pass these checks, and the payment-link branch has already returned by this
    // point.
    if (!ExportPolicy.validOptionalDate(from))
        throw IllegalArgumentException("Datum od mora biti v obliki LLLL-MM-DD.")
    if (!ExportPolicy.validOptionalDate(to))
        throw IllegalArgumentException("Datum do mora biti v obliki LLLL-MM-DD.")
    // The encoded format parameter comes first, then the filter pairs, all joined with "&".
    val downloadQuery = (listOf(
        "format=${URLEncoder.encode(format.key, Charsets.UTF_8.name())}"
    ) + query).joinToString("&")
    val connection = connection("$baseUrl/api/export-admin.php?$downloadQuery")
    try {
        connection.connectTimeout = 10_000; connection.readTimeout = 60_000
        connection.setRequestProperty("Accept", format.mimeType)
        connection.setRequestProperty("User-Agent", "dIR-Android/0.4.13")
        companyHeader(connection); requestSession.get()?.let { connection.setRequestProperty("Cookie", it) }
        val status = connection.responseCode
        if (status !in 200..299) {
            // The error text is the JSON "message" field of the error body; a missing body or bad
            // JSON gives an empty string and the default text.
            val message = connection.errorStream?.bufferedReader()?.use { it.readText() }
                ?.let { runCatching { JSONObject(it).text("message") }.getOrNull() }.orEmpty()
            // A 401 invalidates the stored session before the error is thrown.
            if (status == 401) invalidateSession()
            throw ApiException(status, "export", message.ifBlank { "Izvoza ni bilo mogoče pripraviti ($status)." })
        }
        // Unsafe key characters become "-", and blank dates get fixed words, so key "a/b" with no
        // dates gives the prefix "dir-a-b-zacetek_danes-".
        val name = "dir-${format.key.replace(Regex("[^a-zA-Z0-9_-]"), "-")}-" +
            listOf(from.ifBlank { "zacetek" }, to.ifBlank { "danes" }).joinToString("_") + "-"
        // Non-alphanumeric characters are stripped from the extension, so "c.sv" becomes ".csv".
        val suffix = ".${format.extension.replace(Regex("[^a-zA-Z0-9]"), "")}"
        val output = File.createTempFile(name, suffix, documentDir)
        try {
            connection.inputStream.use { input -> output.outputStream().use { destination -> input.copyTo(destination) } }
            if (output.length() == 0L) throw ApiException(0, "empty_export", "Strežnik je vrnil prazen izvoz.")
            // PDF formats must pass isPdfFile, so an error page sent with status 200 is rejected.
            if (format.mimeType == "application/pdf" && !isPdfFile(output)) {
                output.delete(); throw ApiException(0, "invalid_pdf", "Portal ni vrnil veljavnega PDF izvoza.")
            }
            verifyScope()
            // Content-type parameters are dropped, so "text/csv; charset=utf-8" becomes
            // "text/csv"; a blank or missing header falls back to format.mimeType.
            return ExportDocument(output, connection.contentType?.substringBefore(';')
                ?.ifBlank { format.mimeType } ?: format.mimeType, format.label)
        } catch (exception: Exception) {
            // Partial or rejected files are deleted so none are left in documentDir, and then the
            // exception is rethrown.
            output.delete(); throw exception
        }
    } finally { connection.disconnect() }
}
