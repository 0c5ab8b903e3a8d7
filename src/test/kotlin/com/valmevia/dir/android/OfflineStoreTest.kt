/*
 * Checks the offline store's invoice numbering and money rules on Robolectric's application
 * context. Drafts are saved first and issued afterwards, and each issued number comes from the
 * issue date's year plus a per-year counter held in the store's settings. The second test reads
 * back the totals the store recomputes from the lines, then records payments and checks the open
 * amount and the dashboard figures.
 */
package com.valmevia.dir.android

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineStoreTest {
    private val store = OfflineStore(ApplicationProvider.getApplicationContext())
    private val seller = InvoiceSettings(sellerName = "Valmevia d.o.o.")

    /**
     * Saves a draft with the given issue date and lines and returns the stored invoice, whose id
     * is then passed to issueInvoice.
     */
    private fun draft(issueDate: String, vararg lines: InvoiceLine) =
        store.saveInvoice(Invoice(issueDate = issueDate, recipientName = "Kavarna Čebela", lines = lines.toList()))

    @Test
    fun issuedNumbersRunPerYearOfTheIssueDate() {
        val line = InvoiceLine(description = "Svetovanje", unitCents = 1000)
        val first = draft("2025-12-31", line)
        val nextYear = draft("2026-01-02", line)
        // Saved last but dated in the earlier year, so it takes that year's second number even
        // after the later year's first number was handed out.
        val second = draft("2025-06-01", line)
        assertEquals("2025-00001", store.issueInvoice(first.id, seller).number)
        assertEquals("2026-00001", store.issueInvoice(nextYear.id, seller).number)
        // Issuing again returns the issued document and uses up no number.
        assertEquals("2025-00001", store.issueInvoice(first.id, seller).number)
        assertEquals("2025-00002", store.issueInvoice(second.id, seller).number)
        // A second store on the same context reads the same number, so the number is persisted and
        // not only held in this object.
        assertEquals("2025-00002", OfflineStore(ApplicationProvider.getApplicationContext()).invoice(second.id)!!.number)
        // Overwriting the next-<year> setting moves that year's counter, so the next draft issued
        // in that year takes 12345.
        store.putSetting("next-2025", "12345")
        assertEquals("2025-12345", store.issueInvoice(draft("2025-07-01", line).id, seller).number)
    }

    @Test
    fun totalsComeFromTheLinesAndPaymentsCloseTheOpenAmount() {
        val saved = store.saveInvoice(Invoice(
            issueDate = "2026-03-02", recipientName = "Kavarna Čebela",
            lines = listOf(
                InvoiceLine(description = "Svetovanje", quantity = "2", unitCents = 1250, vatBps = 2200),
                InvoiceLine(description = "", unitCents = 99_999),
                InvoiceLine(description = "Prevoz", unitCents = 1005, vatBps = 2200),
            ),
            netCents = 1, vatCents = 1, grossCents = 1,
        ))
        val stored = store.invoice(saved.id)!!
        // The line with a blank description is dropped on save, and the given totals of 1 cent are
        // replaced by sums over the two remaining lines.
        assertEquals(2, stored.lines.size)
        // 2 x 12.50 + 10.05 net; VAT 5.50 + 2.211 rounded per line to 2.21.
        assertEquals(listOf(3505L, 771L, 4276L), listOf(stored.netCents, stored.vatCents, stored.grossCents))
        val issued = store.issueInvoice(saved.id, seller)
        store.addPayment(issued.id, 4000, "2026-03-05", "cash", "")
        // After 40.00 is paid, 42.76 leaves 2.76 open, so 2.77 is refused as too much and 2.76
        // brings the open amount to zero.
        assertThrows(IllegalArgumentException::class.java) { store.addPayment(issued.id, 277, "2026-03-06", "cash", "") }
        val paid = store.addPayment(issued.id, 276, "2026-03-06", "transfer", "SI00 2026")
        assertEquals(listOf(0L, 4276L), listOf(paid.openCents, store.invoice(issued.id)!!.paidCents))
        assertEquals(DashboardStats(0, 1, 4276, 0), store.stats())
    }
}
