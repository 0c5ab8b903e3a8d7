/*
 * Downloads a business report export from the portal into a temporary file in api.documentDir and
 * returns it as an ExportDocument. invoke checks its arguments and calls requireReportCompany
 * before the request and again after the download. It sends the session cookie and other headers,
 * then turns any non-2xx reply into an ApiException. It also rejects an unexpected content type,
 * stops on oversized bodies, and rejects empty files and xlsx files without the zip signature. On
 * any exception the partial file is deleted, and the connection is always disconnected.
 */
package com.valmevia.dir.android

import java.io.File
import java.io.FileInputStream

import org.json.JSONObject

internal class DirApiDownloadBusinessReport(private val companyId: Long, private val format: String, private val api: DirApi, private val query: BusinessReportQuery) {
    suspend operator fun invoke(): ExportDocument {
        // Only csv and xlsx pass; the format also picks the MIME type, the query parameter and the
        // file suffix.
        require(companyId > 0 && format in setOf("csv", "xlsx"))
        api.requireReportCompany(companyId)
        val mime = if (format == "csv") "text/csv" else "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        val conn = api.connection("${api.baseUrl}/api/report-admin.php?action=export&format=$format&${query.queryString()}")
        var out: File? = null
        try {
            // Redirects are not followed, so a 3xx reply lands in the non-2xx branch below.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 10_000
            conn.readTimeout = 60_000
            conn.setRequestProperty("Accept", mime)
            conn.setRequestProperty("X-Dir-Org", companyId.toString())
            api.companyHeader(conn)
            api.requestSession.get()?.let { conn.setRequestProperty("Cookie", it) }
            val code = conn.responseCode
            if (code !in 200..299) {
                val body = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText().take(4096) }.orEmpty()
                // If the error body is not JSON or has a blank message, the generic text with the
                // status code is used instead.
                val message = runCatching { JSONObject(body).text("message") }.getOrDefault("").ifBlank { "Prenos poročila ni uspel ($code)." }
                throw ApiException(code, "report_export", message)
            }
            // Parameters such as "; charset=utf-8" are cut off before the exact MIME comparison.
            if (conn.contentType?.substringBefore(';') != mime) throw IllegalArgumentException("Portal ni vrnil pričakovane datoteke poročila.")
            // Storing the file in out lets the catch block delete it if anything later fails.
            val file = File.createTempFile("dir-porocilo-${query.report}-", ".$format", api.documentDir).also { out = it }
            var copied = 0L
            conn.inputStream.use { input -> file.outputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    copied += read
                    // The total is checked before writing, so a chunk that brings copied to
                    // 64,000,001 throws and is never written.
                    if (copied > 64_000_000) throw IllegalArgumentException("Poročilo je preveliko; zožite obdobje.")
                    output.write(buffer, 0, read)
                }
            } }
            if (file.length() <= 0) throw IllegalArgumentException("Portal je vrnil prazno datoteko.")
            // An xlsx file is a zip archive and must start with the "PK" signature.
            if (format == "xlsx") FileInputStream(file).use { if (it.read() != 0x50 || it.read() != 0x4b) throw IllegalArgumentException("Neveljavna Excel datoteka.") }
            api.requireReportCompany(companyId)
            return ExportDocument(file, mime, "Poročilo · ${query.report}")
        } catch (error: Exception) {
            out?.delete()
            throw error
        } finally { conn.disconnect() }
    }
}
