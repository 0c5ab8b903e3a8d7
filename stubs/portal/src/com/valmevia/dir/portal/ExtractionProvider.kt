/*
 * Stand-in for the AI extraction provider that a personal key calls directly (POST /v1/responses;
 * for running and testing the app here, the provider cannot be had). It checks the bearer key
 * against [keys], the request as InvoiceScanContract builds it (model, strict json_schema, no
 * storage, one JPEG image) and answers the extraction read from that image (InvoiceImageReader).
 */
package com.valmevia.dir.portal

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject

object ExtractionProvider {
    /** The personal keys the provider accepts; tests add theirs. */
    val keys = mutableSetOf<String>()

    fun handle(exchange: HttpExchange) {
        var status = 200
        val reply = try {
            val key = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
            // The whole request is read first: a refusal sent while the client still writes would reset its connection.
            val body = exchange.requestBody.readBytes().decodeToString()
            if (exchange.requestMethod != "POST" || key !in keys) throw PortalError(401, "invalid_api_key", "Incorrect API key provided.")
            val request = JSONObject(body)
            val format = request.getJSONObject("text").getJSONObject("format")
            if (request.optString("model") != "gpt-6-luna" || request.optBoolean("store", true) || format.optString("type") != "json_schema" || !format.optBoolean("strict"))
                throw PortalError(400, "invalid_request", "Unsupported request.")
            InvoiceImageReader.reply(InvoiceImageReader.read(InvoiceImageReader.image(request)))
        } catch (e: PortalError) {
            status = e.status
            JSONObject().put("error", JSONObject().put("code", e.code).put("message", e.message))
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
