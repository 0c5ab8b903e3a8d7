/*
 * Tests the scan path for invoice images. InvoiceScanContract.request builds a model request
 * carrying the image and a strict JSON schema, response joins the reply's output_text parts and
 * refuses malformed or incomplete results, and prepareImport reports whether a read document is
 * ready or must be fixed in review. importScanImage checks the file and its pixel bounds, turns
 * the image by its EXIF orientation and keeps both the original and a record in InvoiceScanStore.
 * Native graphics mode makes Bitmap encoding and decoding work on real pixels, which the size and
 * rotation checks depend on.
 */
package com.valmevia.dir.android

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.CRC32
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InvoiceScanContractTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * A baseline document that adds up: 10000 + 2200 = 12200 cents in the header and on its one
     * line. The quantity uses a decimal comma, and layout_labels holds one label.
     */
    private fun doc() = JSONObject(
        """{"document_type":"invoice","supplier_name":"Dobavitelj d.o.o.","supplier_tax_id":"SI12345678",
           "buyer_tax_id":"87654321","invoice_number":"R-1","issue_date":"2026-03-01","due_date":"2026-03-31",
           "currency":"EUR","iban":"","payment_reference":"","evidence_text":"Račun R-1","layout_labels":["Račun št."],
           "net_cents":10000,"vat_cents":2200,"gross_cents":12200,"lines":[{"description":"Svetovanje","quantity":"1,50",
           "unit":"h","evidence":"Svetovanje 1,5 h","net_cents":10000,"vat_cents":2200,"gross_cents":12200,"vat_rate_basis_points":2200}]}""",
    )

    /**
     * Wraps parts in a completed reply whose output starts with a reasoning item before the
     * message, so response has to find the message among other output items.
     */
    private fun reply(vararg parts: JSONObject) = JSONObject().put("status", "completed").put("output", JSONArray()
        .put(JSONObject().put("type", "reasoning"))
        .put(JSONObject().put("type", "message").put("content", JSONArray(parts.toList()))))

    private fun text(value: String) = JSONObject().put("type", "output_text").put("text", value)

    @Test
    fun requestSendsTheImageWithAStrictSchemaAndOnlyTheTemplatesLayout() {
        val template = doc().put("layout_labels", JSONArray().put("Za plačilo"))
        // Builds a request from a short base64 image string and a template document whose layout
        // labels are replaced.
        val request = InvoiceScanContract.request("QUJD", template)
        val content = request.getJSONArray("input").getJSONObject(0).getJSONArray("content")
        // The image is the second content part, sent as a JPEG data URL built from the given
        // base64.
        assertEquals("data:image/jpeg;base64,QUJD", content.getJSONObject(1).getString("image_url"))
        assertFalse(request.getBoolean("store"))
        val format = request.getJSONObject("text").getJSONObject("format")
        assertTrue(format.getBoolean("strict"))
        val schema = format.getJSONObject("schema")
        assertFalse(schema.getBoolean("additionalProperties"))
        // required must list every name in InvoiceScanContract.strings as well as lines, net_cents
        // and extraction_schema_version.
        val required = schema.getJSONArray("required").strings()
        assertTrue(required.containsAll(InvoiceScanContract.strings + listOf("lines", "net_cents", "extraction_schema_version")))
        val prompt = content.getJSONObject(0).getString("text")
        // The prompt takes the template's layout label and supplier tax id but not its invoice
        // number, so values from the earlier document do not leak into the new reading.
        assertTrue(prompt.contains("Za plačilo") && prompt.contains("SI12345678"))
        assertFalse(prompt.contains("R-1"))
        // Without a template, the prompt says the guidance is none.
        assertTrue(InvoiceScanContract.request("QUJD", null).getJSONArray("input").toString().contains("guidance only: none"))
    }

    @Test
    fun responseJoinsSplitTextAndRefusesBadReplies() {
        val whole = doc().toString()
        // The document's JSON is split after 40 characters across two output_text parts, and
        // joining them must give back the same document.
        val read = InvoiceScanContract.response(reply(text(whole.take(40)), text(whole.drop(40))))
        assertEquals(doc().toString(), read.toString())
        // Each case makes one part of the reply wrong: a status other than completed, a refusal
        // next to the text, empty text, half a cent, a number where a string belongs, a line
        // without evidence, another schema version, or a confidence of 1.5.
        val refused = mapOf(
            "not completed" to reply(text(whole)).put("status", "incomplete"),
            "refusal beside text" to reply(text(whole), JSONObject().put("type", "refusal").put("refusal", "ne")),
            "empty text" to reply(text("")),
            "fractional cents" to reply(text(doc().put("vat_cents", 2200.5).toString())),
            "number for a string" to reply(text(doc().put("invoice_number", 1).toString())),
            "line without evidence" to reply(text(doc().apply { getJSONArray("lines").getJSONObject(0).remove("evidence") }.toString())),
            "other schema version" to reply(text(doc().put("extraction_schema_version", 3).toString())),
            "confidence above one" to reply(text(doc().put("field_evidence", JSONArray().put(JSONObject()
                .put("path", "/iban").put("source_text", "").put("origin", "extracted").put("confidence", 1.5))).toString())),
        )
        refused.forEach { (case, root) ->
            assertThrows(case, Exception::class.java) { InvoiceScanContract.response(root) }
        }
    }

    @Test
    fun prepareImportBlocksWhatTheReviewMustFix() {
        // The buyer id passed with an SI prefix matches the document's unprefixed 87654321, while
        // SI11111111 in the cases below blocks the import.
        assertTrue(InvoiceScanContract.prepareImport(doc(), "SI87654321").ready)
        // A credit note with negative totals on the header and its line is ready too, so the sign
        // alone does not block an import.
        val credit = doc().put("document_type", "credit_note").put("net_cents", -10000).put("vat_cents", -2200).put("gross_cents", -12200)
        credit.getJSONArray("lines").getJSONObject(0).put("net_cents", -10000).put("vat_cents", -2200).put("gross_cents", -12200)
        assertTrue(InvoiceScanContract.prepareImport(credit).ready)
        // The header of 9000 + 2200 = 11200 adds up by itself but differs from the line's 10000. A
        // rate of 10001 basis points is just over 100 %, and a quantity of 0,00 is blocked as
        // well.
        val blocked = mapOf(
            "other buyer" to (doc() to "SI11111111"),
            "lines do not add up" to (doc().put("net_cents", 9000).put("gross_cents", 11200) to null),
            "bad iban checksum" to (doc().put("iban", "SI56 0201 0001 2345 679") to null),
            "non-canonical date" to (doc().put("issue_date", "2026-3-1") to null),
            "vat rate over 100 %" to (doc().apply { getJSONArray("lines").getJSONObject(0).put("vat_rate_basis_points", 10_001) } to null),
            "zero quantity" to (doc().apply { getJSONArray("lines").getJSONObject(0).put("quantity", "0,00") } to null),
        )
        blocked.forEach { (case, input) ->
            assertFalse(case, InvoiceScanContract.prepareImport(input.first, input.second).ready)
        }
    }

    /**
     * Encodes a blank bitmap of the given size as a JPEG at quality 90, which gives a real image
     * file of known dimensions.
     */
    private fun jpeg(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    // A PNG that only claims its size: tiny on disk, 56 megapixels when decoded.
    private fun pngHeader(width: Int, height: Int): ByteArray {
        // Builds one chunk: the data length as a big-endian four-byte int (ByteBuffer's default
        // order), then type and data, then the CRC32 of type and data.
        fun chunk(type: String, data: ByteArray): ByteArray {
            val body = type.toByteArray() + data
            return ByteBuffer.allocate(4).putInt(data.size).array() + body +
                ByteBuffer.allocate(4).putInt(CRC32().apply { update(body) }.value.toInt()).array()
        }
        // The header chunk declares width and height while the IDAT chunk carries no data, so only
        // the declared size makes the image large: 8000 × 7000 = 56,000,000 pixels, over the 50
        // million in the bounds message.
        val ihdr = ByteBuffer.allocate(13).putInt(width).putInt(height).put(byteArrayOf(8, 0, 0, 0, 0)).array()
        return byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10) + chunk("IHDR", ihdr) + chunk("IDAT", ByteArray(0)) + chunk("IEND", ByteArray(0))
    }

    /**
     * Writes the bytes to a file in the app's cache directory, where Uri.fromFile can point to it.
     */
    private fun file(name: String, bytes: ByteArray) = File(context.cacheDir, name).apply { writeBytes(bytes) }

    @Test
    fun importScanImageKeepsTheBoundsAndTurnsByExif() = runBlocking {
        val store = InvoiceScanStore(context)
        val bounds = "Izberite čitljivo sliko računa (največ 50 milijonov slikovnih pik)."
        // Each case is a file mapped to the message it must raise. The over-size file gets its own
        // message, so file size is checked apart from the pixel bounds.
        val refused = mapOf(
            "too low" to (file("low.jpg", jpeg(300, 99)) to bounds),
            "decompression bomb" to (file("bomb.png", pngHeader(8000, 7000)) to bounds),
            "file over 12 MiB" to (file("big.jpg", ByteArray(ScanIntakeBounds.MAX_INPUT_BYTES + 1)) to "Datoteka je prevelika."),
        )
        refused.forEach { (case, input) ->
            val error = assertThrows(case, IllegalArgumentException::class.java) { runBlocking { importScanImage(context, Uri.fromFile(input.first), store) } }
            assertEquals(case, input.second, error.message)
        }
        // None of the refused files may leave a record behind.
        assertTrue(store.records().isEmpty())
        val photo = file("photo.jpg", jpeg(300, 200))
        // Marks a 300 × 200 photo as rotated by 90 degrees in its EXIF data only.
        ExifInterface(photo).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        val scan = importScanImage(context, Uri.fromFile(photo), store)
        val jpeg = store.image(scan.getString("id")).readBytes()
        val image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The stored JPEG is 200 × 300, so the rotation was applied to the pixels themselves.
        assertEquals(200 to 300, image.width to image.height)
        // The kept original hashes the same as the file that was picked, EXIF included.
        assertEquals(InvoiceScanContract.hash(photo.readBytes()), InvoiceScanContract.hash(store.original(scan.getString("id")).readBytes()))
        // The record returned by the import is the one and only record in the store.
        assertEquals(scan.toString(), store.records().single().toString())
    }
}
