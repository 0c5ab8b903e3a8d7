package com.valmevia.dir.android

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Produces an export file in documentDir and hands its ownership to the caller; on any failure no
 * file produced here is left behind.
 */
private suspend fun DirApi.downloadExportDocument(
    filters: ReportFilters,
    from: String,
    to: String,
    format: ExportFormat,
): ExportDocument {
    val query = filters.query(from, to)
    if (format.key.startsWith("payment-links-")) {
        // Payment link reports are built locally from the payments XML export.
        return downloadExport(
            ExportFormat("cebelca-eracuni", "Plačila", "xml", "application/xml", ""),
            from,
            to,
            filters,
        ).let { document ->
            try {
                // Caps the payments XML at 32 MB before reading it whole into memory as text.
                if (document.file.length() > 32_000_000L) {
                    throw IllegalArgumentException("Izvoz je prevelik. Izberite krajše obdobje.")
                }
                val rows = PaymentLinkReport.parse(document.file.readText())
                val destination = File.createTempFile(
                    "dir-${format.key}-",
                    ".${format.extension}",
                    documentDir,
                )
                // If writing the report or the scope check fails, the partial report file is
                // removed before rethrowing.
                try {
                    destination.writeText(
                        when (format.extension) {
                            "csv" -> PaymentLinkReport.csv(rows)
                            else -> PaymentLinkReport.xml(rows)
                        },
                    )
                    // Checked after the file is written so a scope change during the download
                    // discards the result instead of returning it.
                    verifyScope()
                    ExportDocument(destination, format.mimeType, format.label)
                } catch (error: Exception) {
                    destination.delete()
                    throw error
                }
            } finally {
                // The intermediate XML is always removed, whether the report succeeded or not.
                document.file.delete()
            }
        }
    }
    // Blank dates are allowed; only malformed ones are rejected, and only on the server path.
    if (!ExportPolicy.validOptionalDate(from)) {
        throw IllegalArgumentException("Datum od mora biti v obliki LLLL-MM-DD.")
    }
    if (!ExportPolicy.validOptionalDate(to)) {
        throw IllegalArgumentException("Datum do mora biti v obliki LLLL-MM-DD.")
    }
    val downloadQuery = listOf(
        "format=${URLEncoder.encode(format.key, Charsets.UTF_8.name())}",
    ).joinToString("&") + "&$query"
    val connection = connection("$baseUrl/api/export-admin.php?$downloadQuery")
    var destination: File? = null
    var protectReturnedFile = false
    try {
        connection.connectTimeout = 10_000
        connection.readTimeout = 60_000
        connection.setRequestProperty("Accept", format.mimeType)
        connection.setRequestProperty("User-Agent", "dIR-Android/0.4.2")
        companyHeader(connection)
        requestSession.get()?.let { connection.setRequestProperty("Cookie", it) }
        val status = connection.responseCode
        if (status !in 200..299) {
            // Uses the server's JSON "message" when present; an unreadable or non-JSON body falls
            // back to the generic text with the status.
            val errorMessage = connection.errorStream?.let { stream ->
                val body = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
                runCatching { JSONObject(body).text("message") }.getOrNull().orEmpty()
            }.orEmpty()
            // A 401 means the stored session is no longer accepted, so it is dropped before
            // reporting.
            if (status == 401) {
                invalidateSession()
            }
            throw ApiException(
                status,
                "export",
                errorMessage.ifBlank { "Izvoza ni bilo mogoče pripraviti ($status)." },
            )
        }
        // Strips path-unsafe characters from the temp file name; "payment/links" becomes
        // "payment-links".
        val safeKey = format.key.replace(Regex("[^a-zA-Z0-9_-]"), "-")
        // Blank bounds become readable placeholders, e.g. "zacetek_danes".
        val dateSuffix = listOf(from.ifBlank { "zacetek" }, to.ifBlank { "danes" })
            .joinToString("_")
        // Set before the file exists so the catch block deletes it on any later failure.
        protectReturnedFile = true
        destination = File.createTempFile(
            "dir-$safeKey-$dateSuffix-",
            ".${format.extension.replace(Regex("[^a-zA-Z0-9]"), "")}",
            documentDir,
        )
        connection.inputStream.use { input -> FileOutputStream(destination).use { input.copyTo(it) } }
        if (destination.length() == 0L) {
            throw ApiException(0, "empty_export", "Strežnik je vrnil prazen izvoz.")
        }
        if (format.mimeType == "application/pdf" && !destination.isPdfFile()) {
            destination.delete()
            throw ApiException(0, "invalid_pdf", "Portal ni vrnil veljavnega PDF izvoza.")
        }
        verifyScope()
        return ExportDocument(
            destination,
            connection.contentType?.substringBefore(';').orEmpty().ifBlank { format.mimeType },
            format.label,
        )
    } catch (error: Exception) {
        if (protectReturnedFile) {
            destination?.delete()
        }
        throw error
    } finally {
        connection.disconnect()
    }
}
