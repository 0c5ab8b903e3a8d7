/*
 * Checks the payment QR code built for an issued invoice against the EPC SEPA credit transfer
 * layout: the payload lines, the amount still open, the reference and remittance fields, and the
 * non-ASCII text once the ZXing reader decodes the bitmap. Invoices that cannot be paid yield no
 * code.
 */
package com.valmevia.dir.android

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentQrPolicyTest {
    private val seller = InvoiceSettings(sellerName = "Valmevia d.o.o.", sellerIban = "SI56 1910 0000 0123 438", sellerBic = "BAKOSI2X")
    /**
     * 123.45 gross minus 50.00 paid leaves the 73.45 that the payload carries.
     */
    private val issued = Invoice(number = "2026-00007", status = "issued", lines = emptyList(), grossCents = 12345, paidCents = 5000)

    @Test
    fun payloadCarriesOpenAmountAndSingleReference() {
        val qr = PaymentQrPolicy.create(issued.copy(paymentReference = "RF18 5390 0754 7034"), seller)!!
        val fields = qr.payload.split("\n")
        // An RF reference goes into the structured reference line without spaces, and the
        // free-text line then stays empty.
        assertEquals(listOf("BCD", "002", "1", "SCT", "BAKOSI2X", "Valmevia d.o.o.", "SI56191000000123438", "EUR73.45", "", "RF18539007547034", "", ""), fields)
        val plain = PaymentQrPolicy.create(issued, seller)!!.payload.split("\n")
        assertEquals("", plain[9])
        // Without a reference, the remittance text names the invoice number twice instead.
        assertEquals("Račun 2026-00007, sklic 2026-00007", plain[10])
    }

    @Test
    fun qrCodeDecodesToTheSellerAndTextAsTyped() {
        val payload = PaymentQrPolicy.create(issued.copy(number = "2026-00001"), seller.copy(sellerName = "Šivilja Tina s.p."))!!.payload
        val bitmap = qrBitmap(payload, 400)
        val size = bitmap.width
        val pixels = IntArray(size * size).also { bitmap.getPixels(it, 0, size, 0, 0, size, size) }
        // Decoding the rendered bitmap shows that the seller name with Š and the text come back
        // unchanged.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(size, size, pixels)))).text
        assertEquals(listOf("Šivilja Tina s.p.", "Račun 2026-00001, sklic 2026-00001"), decoded.split("\n").let { listOf(it[5], it[10]) })
    }

    @Test
    fun refusesWhatCannotBePaid() {
        assertNull(PaymentQrPolicy.create(issued.copy(status = "draft"), seller))
        assertNull(PaymentQrPolicy.create(issued.copy(paidCents = 12345), seller))
        assertNull(PaymentQrPolicy.create(issued.copy(currency = "USD"), seller))
        // A draft, a fully paid invoice, a currency other than EUR and an IBAN with a wrong
        // checksum each give null.
        assertNull(PaymentQrPolicy.create(issued, seller.copy(sellerIban = "SI56 1910 0000 0123 439")))
        assertTrue(PaymentQrPolicy.validIban("GB82 WEST 1234 5698 7654 32"))
        assertFalse(PaymentQrPolicy.validIban("GB82WEST"))
    }
}
