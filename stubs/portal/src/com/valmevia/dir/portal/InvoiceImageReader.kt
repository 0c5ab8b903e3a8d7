/*
 * Stand-in for the AI extraction provider's reading (for running and testing the app here; the
 * provider cannot be had): it reads a supplier invoice from the image sent to it — the QR code
 * printed on the invoice, whose text is the invoice's header and lines as JSON — and answers the
 * extraction in the app's schema, amounts computed from the lines. Fields the code does not carry
 * come back empty, as the prompt asks for unreadable ones. Used by the scan relay and by the
 * personal-key route (ExtractionProvider.kt).
 */
package com.valmevia.dir.portal

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

object InvoiceImageReader {
    /** The extraction of a base64 JPEG/PNG image; refuses an image without a readable invoice code. */
    fun read(imageBase64: String): JSONObject {
        val image = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(imageBase64)))
            ?: throw PortalError(400, "invalid_image", "Slike ni mogoče prebrati.")
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        val text = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels))),
                mapOf(DecodeHintType.TRY_HARDER to true)).text
        } catch (e: Exception) {
            throw PortalError(422, "unreadable", "Na sliki ni berljivega računa.")
        }
        val printed = JSONObject(text)
        val data = JSONObject().put("document_type", "invoice").put("evidence_text", text.take(12_000))
            .put("layout_labels", JSONArray())
        listOf("supplier_name", "supplier_tax_id", "buyer_tax_id", "invoice_number", "issue_date", "due_date", "currency", "iban", "payment_reference")
            .forEach { data.put(it, printed.optString(it)) }
        var net = 0L
        var vat = 0L
        val lines = JSONArray()
        printed.getJSONArray("lines").let { list -> (0 until list.length()).map(list::getJSONObject) }.forEach {
            val lineNet = it.getLong("net_cents")
            val rate = it.getLong("vat_rate_basis_points")
            val lineVat = (lineNet * rate + 5_000) / 10_000
            net += lineNet
            vat += lineVat
            lines.put(JSONObject().put("description", it.optString("description")).put("quantity", it.optString("quantity"))
                .put("unit", it.optString("unit")).put("evidence", it.optString("description"))
                .put("net_cents", lineNet).put("vat_cents", lineVat).put("gross_cents", lineNet + lineVat).put("vat_rate_basis_points", rate))
        }
        return data.put("lines", lines).put("net_cents", net).put("vat_cents", vat).put("gross_cents", net + vat)
    }

    /** The provider's reply (Responses form) carrying [data] as its one output text. */
    fun reply(data: JSONObject): JSONObject = JSONObject().put("status", "completed").put("output", JSONArray().put(
        JSONObject().put("type", "message").put("content", JSONArray().put(JSONObject().put("type", "output_text").put("text", data.toString())))))

    /** The base64 image of a request's `input_image` data URL. */
    fun image(request: JSONObject): String {
        val content = request.getJSONArray("input").getJSONObject(0).getJSONArray("content")
        val url = (0 until content.length()).map(content::getJSONObject).first { it.optString("type") == "input_image" }.getString("image_url")
        if (!url.startsWith("data:image/jpeg;base64,")) throw PortalError(400, "invalid_image", "Slika ni JPEG.")
        return url.substringAfter(',')
    }
}
