/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * support-screenshot-admin.php — a screenshot of the app sent to support as multipart/form-data
 * (fields surface and diagnostic, file screenshot). It is kept for the signed-in user's company
 * and answered with a receipt id; only JPEG images up to 5 MiB are taken.
 */
package com.valmevia.dir.portal

import java.util.Base64
import org.json.JSONObject

/** One screenshot as support received it. */
class SupportScreenshot(val receiptId: String, val companyId: Long, val userId: Long, val surface: String, val diagnostic: String, val fileName: String, val bytes: ByteArray)

fun supportScreenshotAdmin(call: Call): JSONObject {
    val company = call.company()
    val file = call.body.optJSONObject("screenshot") ?: throw PortalError(400, "missing_file", "Posnetek manjka.")
    val bytes = Base64.getDecoder().decode(file.optString("data"))
    val jpeg = bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()
    if (!jpeg || bytes.size > 5 * 1024 * 1024) throw PortalError(422, "invalid_file", "Sprejeti so samo JPG posnetki do 5 MB.")
    val screenshot = SupportScreenshot(
        "SUP-${call.state.nextId()}", company.id, call.user().id, call.body.optString("surface").take(64),
        call.body.optString("diagnostic").take(1_000), file.optString("filename"), bytes,
    )
    call.state.supportScreenshots += screenshot
    return JSONObject().put("receiptId", screenshot.receiptId)
}

/**
 * A multipart/form-data body as the JSON body of a call: text fields as strings, a file as
 * {"filename", "data" (base64)}.
 */
fun multipartBody(contentType: String, body: ByteArray): JSONObject {
    val boundary = contentType.substringAfter("boundary=", "").trim('"')
    if (boundary.isEmpty()) throw PortalError(400, "invalid_request", "Manjka meja večdelne zahteve.")
    val text = String(body, Charsets.ISO_8859_1) // one char per byte, so offsets are byte offsets
    val fields = JSONObject()
    text.split("--$boundary").drop(1).takeWhile { !it.startsWith("--") }.forEach { part ->
        val headers = part.substringBefore("\r\n\r\n")
        val data = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@forEach
        val filename = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
        fields.put(name, if (filename == null) String(data, Charsets.UTF_8)
            else JSONObject().put("filename", filename).put("data", Base64.getEncoder().encodeToString(data)))
    }
    return fields
}
