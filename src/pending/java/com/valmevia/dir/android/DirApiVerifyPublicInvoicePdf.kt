package com.valmevia.dir.android

import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Preveri, ali zaupanja vreden naslov vrne pravo PDF datoteko (tip vsebine in začetni bajti "%PDF-").
internal suspend fun DirApi.verifyPublicInvoicePdf(url: String): Boolean = withContext(Dispatchers.IO) {
    // A URL this check rejects returns false without opening a connection.
    if (!DirApi.isTrustedInvoiceDownload(url)) return@withContext false
    val connection = connection(url)
    try {
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Accept", "application/pdf")
        connection.setRequestProperty("User-Agent", "dIR-Android-QR-Check")
        if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext false
        // Parameters such as "; charset=…" are dropped so that only the media type is compared.
        val contentType = connection.contentType?.substringBefore(';')
        if (contentType != "application/pdf") return@withContext false
        connection.inputStream.use { input ->
            val header = ByteArray(5)
            var position = 0
            // read may return fewer bytes than requested, so this loops until five bytes are
            // filled. End of stream before that means the file is not a PDF.
            while (position < header.size) {
                val read = input.read(header, position, header.size - position)
                if (read < 0) return@use false
                position += read
            }
            String(header, Charsets.US_ASCII) == "%PDF-"
        }
    } finally {
        connection.disconnect()
    }
}
