/*
 * Gives each original invoice the id and status of the storno that reverses it. Links are resolved
 * from either side within one list, and invoices with no positive id are left unchanged. The
 * single-invoice form runs the same pass over that invoice plus its related ones.
 */
package com.valmevia.dir.android

fun List<Invoice>.withStornoLinks(): List<Invoice> {
    val byId = filter { it.id > 0 }.associateBy { it.id }
    // For each reversed id, an issued storno beats a draft, and then the higher id wins: draft 9
    // and issued 4 pick 4.
    val candidatesByReversed = filter {
        it.isStorno && it.id > 0 && it.reversesInvoiceId > 0 && it.id != it.reversesInvoiceId && it.status in setOf("draft", "issued")
    }.groupBy { it.reversesInvoiceId }.mapValues { (_, items) ->
        items.maxWith(compareBy<Invoice> { it.status == "issued" }.thenBy { it.id })
    }
    // An invoice reversed by an issued credit note is flagged as storno itself, so it is returned
    // without a storno link.
    val reversedByCredit = filter { it.isCreditNote && it.status == "issued" && it.reversesInvoiceId > 0 }
        .map { it.reversesInvoiceId }
        .toSet()
    return map { invoice ->
        val withOriginFlag = if (invoice.id in reversedByCredit) invoice.copy(reversedByCredit = true) else invoice
        if (withOriginFlag.id <= 0 || withOriginFlag.isStorno) {
            withOriginFlag
        } else {
            val storno = if (withOriginFlag.stornoId > 0) {
                // An explicit stornoId counts only if that storno reverses this invoice or no
                // invoice.
                byId[withOriginFlag.stornoId]?.takeIf {
                    it.isStorno && it.id != withOriginFlag.id && it.status in setOf("draft", "issued") &&
                        (it.reversesInvoiceId == 0L || it.reversesInvoiceId == withOriginFlag.id)
                }
            } else {
                candidatesByReversed[withOriginFlag.id]
            }
            // A stornoStatus already "issued" is kept; otherwise it takes the linked storno's
            // status.
            storno?.let {
                withOriginFlag.copy(
                    stornoId = it.id,
                    stornoStatus = if (withOriginFlag.stornoStatus == "issued") "issued" else it.status
                )
            } ?: withOriginFlag
        }
    }
}

/**
 * This invoice goes first and same-id copies are dropped, so first() returns its linked form.
 */
fun Invoice.withStornoLinks(related: List<Invoice>): Invoice =
    (listOf(this) + related.filterNot { it.id == id }).withStornoLinks().first()
