/*
 * Performs JSON GET requests against the backend API and checks invoice and import links before
 * they are used. getJson builds the URL from the base address, adds headers and the calling
 * thread's session cookie, and turns a non-2xx reply or a reply without ok=true into ApiException.
 * The companion checks return false on any parse failure.
 */
package com.valmevia.dir.android

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

class DirApi {
    /**
     * Each thread sees only the cookie stored on it. When none is stored, no Cookie header is
     * sent.
     */
    private val requestSession = ThreadLocal<String>()
    private fun getJson(endpointAndQuery: String): JSONObject {
        val connection = connection(getBaseUrl() + "/api/" + endpointAndQuery)
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10_000
            connection.readTimeout = 25_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "dIR-Android/0.4.13")
            companyHeader(connection)
            requestSession.get()?.let { connection.setRequestProperty("Cookie", it) }
            val status = connection.responseCode
            // Error replies are read from errorStream, so the server's error and message fields
            // still reach the caller.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An empty body, including one from a null stream, fails parsing and is reported as
            // invalid_response with the HTTP status.
            val json = runCatching { JSONObject(raw) }.getOrElse {
                throw ApiException(status, "invalid_response", "Strežnik je vrnil neveljaven odgovor.")
            }
            // A 2xx reply with ok missing or false is still a failure. A 401 calls
            // invalidateSession before the exception is thrown.
            if (status !in 200..299 || !json.optBoolean("ok", false)) {
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) invalidateSession()
                val error = json.text("error")
                throw ApiException(status, error, json.text("message").ifBlank { "Zahteva ni uspela ($status)." })
            }
            return json
        } finally {
            // This runs on every path, including after a thrown ApiException.
            connection.disconnect()
        }
    }

    companion object {
        // Accepts only HTTPS links on a document host to one of the two invoice endpoints with a well-formed token.
        internal fun isTrustedInvoiceDownload(value: String): Boolean = try {
            val url = URL(value)
            // A port of -1 means the link names no explicit port.
            val validDocHost = url.protocol == "https" && DirBrand.documentHosts.contains(url.host.lowercase(Locale.ROOT)) && url.port == -1 && url.ref == null && url.toURI().userInfo == null
            val oldToken = url.path == "/api/invoice-download.php" && url.query?.matches(Regex("t=[A-Za-z0-9_-]{43}")) == true
            val materialToken = url.path == "/api/invoice-document.php" && url.query?.matches(Regex("id=[1-9][0-9]*&t=[a-f0-9]{32}&download=pdf&lang=(sl|en|de|pl|hr)")) == true
            validDocHost && (oldToken || materialToken)
        } catch (_: Throwable) {
            false
        }

        // Accepts only HTTPS links on a document host to /api/doc.php with exactly a positive id and a hex token.
        internal fun isTrustedImportUrl(value: String): Boolean = try {
            val url = URL(value)
            val raw = (url.query ?: "").split('&')
            // Example: "id=5&id=6" has two parts but keys {id}, so it fails. A third parameter
            // fails the size check.
            val params = raw.associate { it.substringBefore('=') to it.substringAfter('=', "") }
            url.protocol == "https" && DirBrand.documentHosts.contains(url.host.lowercase(Locale.ROOT)) && url.port == -1 && url.path == "/api/doc.php" && raw.size == 2 && params.keys == setOf("id", "t") && params["id"]?.toLongOrNull()?.let { it > 0 } == true && params["t"]?.matches(Regex("[a-f0-9]{32}")) == true
        } catch (_: Throwable) {
            false
        }
    }
}
