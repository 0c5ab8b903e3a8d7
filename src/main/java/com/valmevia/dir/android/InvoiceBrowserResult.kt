/*
 * Bundles listed invoices with per-filter counts and the number loaded.
 */
package com.valmevia.dir.android

data class InvoiceBrowserResult(
    val invoices: List<Invoice>,
    val counts: Map<InvoiceFilter, Int>,
    val loadedCount: Int,
)
