/*
 * Derives due and issue dates, period filters, dashboard totals and a searched, sorted invoice
 * list from an invoice list that is already loaded. browseInvoices and loadedPeriodStats both pass
 * the list through withStornoLinks first and index it by id, so storno and reversal references can
 * be looked up by number and amount. Period strings ("current", "all" or a year) are all handled
 * by invoiceInPeriod. The signed helper makes credit notes and stornos negative before amounts are
 * summed, and normalizeInvoiceSearch lets queries and fields match regardless of case and accents.
 */
package com.valmevia.dir.android

import java.math.BigDecimal
import java.text.Normalizer
import java.time.LocalDate
import java.util.Locale

/**
 * Returns null instead of throwing when dueDate is empty or not ISO, so callers treat an
 * unparsable date as missing.
 */
internal fun Invoice.dueOn(): LocalDate? = runCatching { LocalDate.parse(dueDate) }.getOrNull()

/**
 * An invoice with no parsable due date is never overdue, and one due today is not overdue yet
 * because isBefore is strict.
 */
internal fun Invoice.isOverdue(today: LocalDate): Boolean =
    acceptsPayments && openCents > 0 && dueOn()?.isBefore(today) == true

/**
 * Returns null when issueDate cannot be parsed, which puts such an invoice outside every period
 * except "all".
 */
internal fun Invoice.issueYear(): Int? = runCatching { LocalDate.parse(issueDate).year }.getOrNull()

// "current" = koledarno leto, "all" = vse, sicer konkretno leto.
internal fun invoiceInPeriod(invoice: Invoice, period: String, today: LocalDate): Boolean {
    // "all" is checked before the year lookup so that invoices without a parsable issue date still
    // count.
    if (period == "all") return true
    val year = invoice.issueYear() ?: return false
    // A period such as "2023" targets that year, and any other non-numeric string matches nothing.
    val target = if (period == "current") today.year else period.toIntOrNull() ?: return false
    return year == target
}

// Izbirnik obdobja nad že naloženim seznamom:
// "Letos" + "Vsa leta" ter vsako leto, ki ima kakšen račun, najnovejše najprej.
internal fun invoicePeriodChoices(source: List<Invoice>, today: LocalDate): List<ReportChoice> {
    // Unparsable issue dates are dropped and duplicates collapsed, so three invoices from 2024 and
    // one from 2022 give the choices 2024 and 2022 after the two fixed ones.
    val years = source
        .mapNotNull { it.issueYear() }
        .distinct()
        .sortedDescending()
    return listOf(
        ReportChoice("current", "Letos (${today.year})"),
        ReportChoice("all", "Vsa leta"),
    ) + years.map { ReportChoice(it.toString(), it.toString()) }
}

// Povzetek za namizje nad že naloženim seznamom, zožen na izbrano obdobje.
internal fun loadedPeriodStats(
    source: List<Invoice>,
    partners: Int,
    period: String,
    today: LocalDate,
): DashboardStats {
    val linkedSource = source.withStornoLinks()
    val byId = linkedSource.associateBy { it.id }
    // Collects ids of pairs that cancel exactly: an issued correction that points at another
    // issued invoice in the same currency, whose signed gross, net and VAT are the exact negatives
    // of the original's. For example, gross 12000 on both documents signs to 12000 and -12000, so
    // both ids drop out of the issued count and add no revenue.
    val mirroredStornIds = linkedSource
        .filter {
            // Rejects ids that are not positive and rejects self references, so a document cannot
            // pair with itself.
            it.status == "issued" && it.id > 0L && it.reversesInvoiceId > 0L && it.id != it.reversesInvoiceId
        }
        .mapNotNullTo(mutableSetOf()) { correction ->
            val original = byId[correction.reversesInvoiceId] ?: return@mapNotNullTo null
            if (
                original.status == "issued" &&
                original.currency.equals(correction.currency, ignoreCase = true) &&
                signed(correction, correction.grossCents) == -signed(original, original.grossCents) &&
                signed(correction, correction.netCents) == -signed(original, original.netCents) &&
                signed(correction, correction.vatCents) == -signed(original, original.vatCents)
            ) {
                listOf(original.id, correction.id)
            } else {
                null
            }
        }
        .flatten()
        .toSet()
    // Mirrored pairs are found over the whole list before the period filter, so a pair whose
    // documents fall in different years is excluded in both years.
    val rows = linkedSource.filter { invoiceInPeriod(it, period, today) }
    val issued = rows.filter {
        it.status == "issued" &&
            !it.isCancelled &&
            it.id !in mirroredStornIds &&
            it.docType in setOf("invoice", "advance_invoice", "credit_note", "storno")
    }
    // Only EUR rows add cents, while other currencies still count in issued. Open
    // receivables use every row in the period, not just issued ones, and require only
    // acceptsPayments.
    return DashboardStats(
        partners = partners,
        issued = issued.size,
        billedCents = issued
            .filter { it.currency.equals("EUR", ignoreCase = true) }
            .sumOf { signed(it, it.grossCents) },
        openCents = rows
            .filter { it.currency.equals("EUR", ignoreCase = true) && it.acceptsPayments }
            .sumOf { it.openCents },
    )
}

// Dobropisi in stornacije s pozitivnim bruto zneskom štejejo kot negativni.
private fun signed(invoice: Invoice, cents: Long): Long =
    if ((invoice.isCreditNote || invoice.isStorno) && invoice.grossCents > 0) -cents else cents

internal fun browseInvoices(
    source: List<Invoice>,
    query: String,
    filter: InvoiceFilter,
    sort: InvoiceSort,
    today: LocalDate,
    // "" = vse prostore/naprave, "__none" = brez prostora/naprave, sicer
    // konkretna oznaka.
    premise: String = "",
    device: String = "",
    // "current" = koledarno leto, "all" = vse, sicer konkretno leto.
    period: String = "all",
): InvoiceBrowserResult {
    val linkedSource = source.withStornoLinks()
    val byId = linkedSource.associateBy { it.id }
    val normalizedQuery = normalizeInvoiceSearch(query)
    val terms = normalizedQuery.split(Regex("\\s+")).filter { it.isNotBlank() }
    // Every whitespace-separated term must appear somewhere in the joined fields, in any order. An
    // empty query yields no terms, so all() is true. Because the linked numbers are included,
    // searching an original's number also finds its storno.
    val periodMatches = linkedSource.filter { invoice ->
        val searchable = listOf(
            invoice.number,
            invoice.recipientName,
            invoice.issueDate,
            invoice.dueDate,
            invoice.premiseId,
            invoice.deviceId,
            byId[invoice.stornoId]?.number.orEmpty(),
            byId[invoice.reversesInvoiceId]?.number.orEmpty(),
        ).joinToString(" ")
        val normalized = normalizeInvoiceSearch(searchable)
        invoiceInPeriod(invoice, period, today) &&
            terms.all(normalized::contains) &&
            registerFilterMatches(invoice.premiseId, premise) &&
            registerFilterMatches(invoice.deviceId, device)
    }
    // The filter counts below use periodMatches rather than filtered, so each filter shows what it
    // would list under the current search and period.
    val filtered = periodMatches.filter { filter.includes(it, today) }

    // issueDate is compared as a string, which orders ISO dates chronologically, and id breaks
    // ties on the same day.
    val newestFirst = compareByDescending<Invoice> { it.issueDate }.thenByDescending { it.id }
    val sorted = when (sort) {
        InvoiceSort.Newest -> filtered.sortedWith(newestFirst)
        InvoiceSort.Oldest -> filtered.sortedWith(compareBy<Invoice> { it.issueDate }.thenBy { it.id })
        // Invoices that are closed, fully paid or undated sort last through LocalDate.MAX, and
        // among themselves newest come first.
        InvoiceSort.Due -> filtered.sortedWith(
            compareBy<Invoice> { invoice ->
                if (!invoice.acceptsPayments || invoice.openCents <= 0) LocalDate.MAX
                else invoice.dueOn() ?: LocalDate.MAX
            }
                .then(newestFirst),
        )
        // Results are grouped by upper-cased currency first, since amounts in different currencies
        // cannot be compared. An invoice that does not accept payments sorts as zero open.
        InvoiceSort.OpenAmount -> filtered.sortedWith(
            compareBy<Invoice> { it.currency.uppercase() }
                .thenByDescending { if (it.acceptsPayments) it.openCents else 0L }
                .then(newestFirst),
        )
    }

    // loadedCount is the size of the list before any search, period or filter is applied.
    return InvoiceBrowserResult(
        invoices = sorted,
        counts = InvoiceFilter.entries.associateWith { item -> periodMatches.count { item.includes(it, today) } },
        loadedCount = source.size,
    )
}

// "" = brez filtra, "__none" = samo brez oznake, sicer natanko ta oznaka.
internal fun registerFilterMatches(actual: String, selected: String): Boolean = when (selected) {
    "" -> true
    "__none" -> actual.isEmpty()
    else -> actual == selected
}

/**
 * NFD splits an accented letter into a base letter plus a combining mark, and the marks are then
 * removed, so "Čebela" and "cebela" both become "cebela".
 */
private fun normalizeInvoiceSearch(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase()
        .trim()

/**
 * Only a writable draft that is not a storno can count as unsaved. The comparison relies on
 * Invoice's equals, so any differing field counts as a change.
 */
internal fun hasUnsavedDraftChanges(current: Invoice, saved: Invoice, writable: Boolean): Boolean =
    writable &&
        current.isDraft &&
        current.docType != "storno" &&
        current != saved
