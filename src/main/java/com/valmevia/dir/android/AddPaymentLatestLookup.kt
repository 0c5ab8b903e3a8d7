/*
 * Rereads an invoice by its id from the offline store; the result may be null.
 */
package com.valmevia.dir.android

internal suspend fun addPaymentLatestLookup(
    viewModel: DirViewModel,
    invoice: Invoice,
): Invoice? = viewModel.offline.invoice(invoice.id)
