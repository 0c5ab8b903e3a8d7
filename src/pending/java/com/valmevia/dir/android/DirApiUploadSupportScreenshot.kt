package com.valmevia.dir.android

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends one JPEG as multipart/form-data and returns the server's non-blank receiptId. Failures
 * inside the try surface as ApiException.
 */
internal suspend fun DirApi.uploadSupportScreenshot(
    screenshot: SupportScreenshot,
    surface: String,
    diagnostic: String,
): String = withContext(Dispatchers.IO) {
    // These checks run before the try, so a violation is thrown as IllegalArgumentException, not
    // ApiException.
    require(screenshot.mimeType == "image/jpeg") { "Podprti so samo JPG posnetki aplikacije." }
    // 5_242_880 is 5 × 1024 × 1024 bytes, so both an empty screenshot and anything over 5 MiB are
    // rejected before a connection opens.
    require(screenshot.bytes.size in 1..5_242_880) {
        "Posnetek je prevelik za pošiljanje."
    }
    // A random UUID makes it practically impossible for the boundary text to appear inside the
    // JPEG bytes or the text fields.
    val boundary = "dIR-${UUID.randomUUID()}"
    val connection = connection("$baseUrl/api/support-screenshot-admin.php")
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 10_000
        connection.readTimeout = 45_000
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "dIR-Android/0.4.2")
        companyHeader(connection)
        requestSession.get()?.let { connection.setRequestProperty("Cookie", it) }
        DataOutputStream(connection.outputStream).use { output ->
            fun field(name: String, value: String) {
                // writeBytes keeps only the low byte of each char, so it is used only for ASCII
                // framing. Field values are written as UTF-8 below.
                output.writeBytes("--$boundary\r\n")
                output.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                output.write(value.toByteArray(Charsets.UTF_8))
                output.writeBytes("\r\n")
            }
            // Text fields are cut to 64 and 1000 chars before sending.
            field("surface", surface.take(64))
            field("diagnostic", diagnostic.take(1_000))
            output.writeBytes("--$boundary\r\n")
            output.writeBytes(
                "Content-Disposition: form-data; name=\"screenshot\"; filename=\"${screenshot.fileName}\"\r\n",
            )
            output.writeBytes("Content-Type: image/jpeg\r\n\r\n")
            output.write(screenshot.bytes)
            // The trailing "--" after the boundary ends the multipart body.
            output.writeBytes("\r\n--$boundary--\r\n")
        }
        val code = connection.responseCode
        // For non-2xx codes the error stream is read so the server's JSON error can still be
        // parsed. A null stream becomes an empty string, which fails parsing as invalid_response.
        val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
            ?.use { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText() }
        val json = runCatching { JSONObject(text.orEmpty()) }.getOrElse {
            throw ApiException(code, "invalid_response", "Strežnik je vrnil neveljaven odgovor.")
        }
        // A 2xx reply still counts as a failure unless the body has "ok": true.
        if (code !in 200..299 || !json.optBoolean("ok", false)) {
            // A 401 clears the stored session before the error is thrown.
            if (code == 401) invalidateSession()
            throw ApiException(
                code,
                json.text("error"),
                json.text("message").ifBlank { "Posnetka ni bilo mogoče poslati." },
            )
        }
        // This runs only after an accepted reply and before the receipt is read.
        verifyScope()
        json.text("receiptId").ifBlank {
            // The IllegalStateException from error() is caught below and rewrapped as a "network"
            // ApiException with code 0.
            error("Potrditev posnetka manjka. Preverite podporo pred ponovnim pošiljanjem.")
        }
    } catch (error: ApiException) {
        // This is rethrown unchanged so the server's code and error key are not replaced by the
        // generic wrapper.
        throw error
    } catch (error: Exception) {
        throw ApiException(0, "network", "Pošiljanje posnetka ni uspelo: ${error.message.orEmpty()}")
    } finally {
        connection.disconnect()
    }
}
