/*
 * Downloads an invoice PDF from a checked share URL into a temp file in documentDir, and returns
 * it only after a 200 response, a PDF content type and the %PDF- signature all match. On any other
 * outcome the temp file is deleted and an ApiException or the original error is thrown.
 */
package com.valmevia.dir.android

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

internal fun DirApi.downloadInvoicePdfFile(share: InvoiceShare, id: Long): File {
    // Checked before the temp file is created, so a rejected URL leaves nothing on disk.
    if (!DirApi.isTrustedInvoiceDownload(share.url)) {
        throw ApiException(0, "untrusted_share", "Povezava dokumenta ni varna.")
    }
    val destination = File.createTempFile("racun-$id-", ".pdf", documentDir)
    val connection = connection(share.url)
    try {
        connection.connectTimeout = 10_000
        connection.readTimeout = 40_000
        connection.setRequestProperty("Accept", "application/pdf")
        connection.setRequestProperty("User-Agent", "dIR-Android")
        // Parameters after ';' are ignored, so "application/pdf; charset=binary" passes.
        if (connection.responseCode == 200 && connection.contentType?.substringBefore(';') == "application/pdf") {
            connection.inputStream.use { input ->
                FileOutputStream(destination).use { output ->
                    input.copyTo(
                        output,
                    )
                }
            }
            if (destination.length() >= 5) {
                // Accept the file only when it starts with the PDF signature.
                val header = FileInputStream(destination).use { input ->
                    val buffer = ByteArray(5)
                    var offset = 0
                    // read may return fewer bytes than asked, so it loops; a stream that ends
                    // early yields null.
                    while (offset < buffer.size) {
                        val count = input.read(buffer, offset, buffer.size - offset)
                        if (count < 0) {
                            break
                        }
                        offset += count
                    }
                    if (offset == buffer.size) buffer else null
                }
                if (header?.toString(Charsets.US_ASCII) == "%PDF-") return destination
            }
            destination.delete()
            throw ApiException(0, "invalid_pdf", "Prenesena datoteka ni veljaven PDF.")
        }
        throw ApiException(connection.responseCode, "pdf", "PDF dokumenta ni mogoče prenesti.")
    } catch (error: Exception) {
        destination.delete()
        throw error
    } finally {
        connection.disconnect()
    }
}
