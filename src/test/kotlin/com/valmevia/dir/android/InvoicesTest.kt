/*
 * The Računi tab and the invoice editor: the rules they rest on (line amounts from
 * quantity expressions, VAT rounded per line, the list's filters, search and sort).
 */
package com.valmevia.dir.android

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * Plain JVM tests with no Android runtime. They check the pricing, VAT and list rules directly,
 * and the fixed date below keeps the overdue and period results repeatable.
 */
class InvoicesTest {
    /**
     * Against this date, invoice 1 (due 2026-01-20) is overdue and invoice 2 (due 2026-03-20) is
     * not yet due. The "current" period keeps only 2026 issues.
     */
    private val today = LocalDate.parse("2026-03-10")

    @Test
    fun quantityExpressionsPriceTheLine() {
        // 17/30 of 300.00 € less 10 %: 17 × 300000 mills × 9000 / (30 × 100000) = 153.00 €.
        assertEquals(15300L, InvoiceLine(quantity = "17/30", unitCents = 30000, discountBps = 1000).netCents)
        // A decimal comma, and a price in mills: 3 × 0.125 € = 0.375 €, rounded half up.
        assertEquals(1500L, InvoiceLine(quantity = "1,5", unitCents = 1000).netCents)
        // The price is given in mills here, not cents, so the product stays exact until the single
        // rounding into cents.
        assertEquals(38L, InvoiceLine(quantity = "3", unitMills = 125).netCents)
        // A line with the denominator "17/0" can still be built. Only InvoiceInput.validate
        // rejects it, because assertThrows wraps the validate call alone.
        val draft = Invoice(recipientName = "Kavarna Čebela", lines = listOf(InvoiceLine(description = "Najem", quantity = "17/0", unitCents = 100)))
        // The message is compared word for word, so rewording the validation text breaks this
        // test.
        assertEquals("Imenovalec ne sme biti nič.", assertThrows(IllegalArgumentException::class.java) { InvoiceInput.validate(draft) }.message)
        // A price field left empty is reported, not read as zero.
        val unpriced = draft.copy(lines = listOf(InvoiceLine(description = "Najem", priceText = "")))
        // An empty priceText gets its own message, separate from the denominator one.
        assertEquals("Cena mora biti veljavno število z največ tremi decimalkami.", assertThrows(IllegalArgumentException::class.java) { InvoiceInput.validate(unpriced) }.message)
    }

    @Test
    fun vatIsRoundedPerLineAndSummed() {
        // 22 % of 10.03 € is 2.2066 €: 2.21 € on each line, 4.42 € in all (not 4.41 € from the summed net).
        val line = InvoiceLine(description = "Kava", unitCents = 1003, vatBps = 2200)
        // The same line twice makes the per-line rounding visible. Each 2.2066 € rounds up on its
        // own.
        val invoice = Invoice(lines = listOf(line, line))
        // Net is 2 × 1003 = 2006. VAT is 2 × 221 = 442, where 22 % of 2006 would give 441. Gross
        // is 2006 + 442 = 2448.
        assertEquals(listOf(2006L, 442L, 2448L), listOf(invoice.netCents, invoice.vatCents, invoice.grossCents))
    }

    /**
     * Builds an issued invoice with its totals set directly rather than derived from lines. An
     * empty premise also clears the device id, which is the case the "__none" premise filter
     * selects.
     */
    private fun issued(id: Long, number: String, issueDate: String, dueDate: String, grossCents: Long, paidCents: Long = 0, recipient: String = "Kupec", premise: String = "P1") =
        Invoice(id = id, number = number, status = "issued", issueDate = issueDate, dueDate = dueDate, recipientName = recipient,
            premiseId = premise, deviceId = if (premise.isEmpty()) "" else "1", grossCents = grossCents, paidCents = paidCents)

    /**
     * Five invoices: one unpaid, one part-paid, one fully paid, one from 2025 without a premise,
     * and invoice 5, built with no status or number, which the counts file under Drafts.
     */
    private val loaded = listOf(
        issued(1, "2026-00001", "2026-01-05", "2026-01-20", 10000, recipient = "Čebela d.o.o."),
        issued(2, "2026-00002", "2026-02-01", "2026-03-20", 5000, paidCents = 2000),
        issued(3, "2026-00003", "2026-02-10", "2026-02-25", 8000, paidCents = 8000),
        issued(4, "2025-00040", "2025-12-01", "2025-12-16", 3000, premise = ""),
        Invoice(id = 5, issueDate = "2026-03-01", recipientName = "Čebela d.o.o."),
    )

    @Test
    fun filtersSearchAndPeriodNarrowTheLoadedInvoices() {
        // The "current" period drops invoice 4 from 2025. Newest orders the rest by issue date: 5
        // (03-01), 3 (02-10), 2 (02-01), 1 (01-05).
        val all = browseInvoices(loaded, "", InvoiceFilter.All, InvoiceSort.Newest, today, period = "current")
        assertEquals(listOf(5L, 3L, 2L, 1L), all.invoices.map { it.id })
        // Over those four: Open holds 1 and 2, which still owe money. Overdue holds 1 only.
        // Partial holds 2 (2000 of 5000 paid). Paid holds 3, and Drafts holds 5.
        assertEquals(mapOf(InvoiceFilter.All to 4, InvoiceFilter.Open to 2, InvoiceFilter.Overdue to 1, InvoiceFilter.Partial to 1,
            InvoiceFilter.Paid to 1, InvoiceFilter.Drafts to 1, InvoiceFilter.Storno to 0), all.counts)
        // loadedCount counts every loaded invoice, including the one the period hid.
        assertEquals(5, all.loadedCount)
        // The search ignores case and accents and needs every word.
        assertEquals(listOf(1L), browseInvoices(loaded, "cebela 00001", InvoiceFilter.All, InvoiceSort.Newest, today, period = "all").invoices.map { it.id })
        // Only invoice 1 is past its due date with a balance. Invoice 2 falls due after today.
        assertEquals(listOf(1L), browseInvoices(loaded, "", InvoiceFilter.Overdue, InvoiceSort.Newest, today, period = "current").invoices.map { it.id })
        // "__none" keeps invoices without a premise, and the "2025" period keeps only that issue
        // year.
        assertEquals(listOf(4L), browseInvoices(loaded, "", InvoiceFilter.All, InvoiceSort.Newest, today, premise = "__none", period = "2025").invoices.map { it.id })
        // The fixed choices come first, then each issue year found in the loaded invoices, newest
        // first.
        assertEquals(listOf("current", "all", "2026", "2025"), invoicePeriodChoices(loaded, today).map { it.value })
    }

    @Test
    fun dueSortPutsTheEarliestOpenAmountFirstAndSettledLast() {
        // The period "all" brings invoice 4 back so it takes part in the due-date order.
        val sorted = browseInvoices(loaded, "", InvoiceFilter.All, InvoiceSort.Due, today, period = "all").invoices
        // Open balances come first by due date: 4 (2025-12-16), 1 (01-20), 2 (03-20). Then comes
        // draft 5, which has no due date, and fully paid invoice 3 comes last.
        assertEquals(listOf(4L, 1L, 2L, 5L, 3L), sorted.map { it.id })
    }
}
