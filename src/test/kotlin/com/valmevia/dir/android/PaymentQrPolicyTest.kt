package com.valmevia.dir.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PaymentQrPolicyTest {
    private val seller = InvoiceSettings(sellerName = "Valmevia d.o.o.", sellerIban = "SI56 1910 0000 0123 438", sellerBic = "BAKOSI2X")
    private val issued = Invoice(number = "2026-00007", status = "issued", lines = emptyList(), grossCents = 12345, paidCents = 5000)

    @Test
    fun payloadCarriesOpenAmountAndSingleReference() {
        val qr = PaymentQrPolicy.create(issued.copy(paymentReference = "RF18 5390 0754 7034"), seller)!!
        val fields = qr.payload.split("\n")
        assertEquals(listOf("BCD", "002", "1", "SCT", "BAKOSI2X", "Valmevia d.o.o.", "SI56191000000123438", "EUR73.45", "", "RF18539007547034", "", ""), fields)
        val plain = PaymentQrPolicy.create(issued, seller)!!.payload.split("\n")
        assertEquals("", plain[9])
        assertEquals("Račun 2026-00007, sklic 2026-00007", plain[10])
    }

    @Test
    fun refusesWhatCannotBePaid() {
        assertNull(PaymentQrPolicy.create(issued.copy(status = "draft"), seller))
        assertNull(PaymentQrPolicy.create(issued.copy(paidCents = 12345), seller))
        assertNull(PaymentQrPolicy.create(issued.copy(currency = "USD"), seller))
        assertNull(PaymentQrPolicy.create(issued, seller.copy(sellerIban = "SI56 1910 0000 0123 439")))
        assertTrue(PaymentQrPolicy.validIban("GB82 WEST 1234 5698 7654 32"))
        assertFalse(PaymentQrPolicy.validIban("GB82WEST"))
    }
}
