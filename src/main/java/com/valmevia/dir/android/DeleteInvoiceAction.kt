/*
 * Deletes the invoice with the given invoice's id from the offline store.
 */
package com.valmevia.dir.android

internal suspend fun deleteInvoiceAction(viewModel: DirViewModel, invoice: Invoice) {
    viewModel.offline.deleteInvoice(invoice.id)
}
