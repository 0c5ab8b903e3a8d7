/*
 * The pricing rules under the phone's Guide and Bar/Restaurant jobs (WorkspaceUi.kt): the tour
 * amount from hours and hourly rate, and an order line from a catalogue item.
 */
package com.valmevia.dir.android

import org.junit.Assert.assertEquals
import org.junit.Test

class PhonePricingTest {
    @Test
    fun theTourAmountRoundsHalfUpToCentsAndIsNeverNegative() {
        assertEquals(500L, multipliedEuroCents("1,5", "3.33"))
        assertEquals(1235L, multipliedEuroCents("1", "12,345"))
        assertEquals(0L, multipliedEuroCents("-2", "45"))
        assertEquals(0L, multipliedEuroCents("dva", "45"))
    }

    @Test
    fun anOrderLineChargesVatOnlyForAVatRegisteredSeller() {
        val item = CatalogueItem(id = 7, name = "Kava", unitCents = 150, vatBps = 2200)
        assertEquals(listOf(366L, 7L), hospitalityLine(item, 2, allowVat = true).let { listOf(it.grossCents, it.itemId) })
        assertEquals(300L, hospitalityLine(item, 2, allowVat = false).grossCents)
        assertEquals(null, hospitalityLine(item.copy(id = 0), 1, allowVat = false).itemId)
    }
}
