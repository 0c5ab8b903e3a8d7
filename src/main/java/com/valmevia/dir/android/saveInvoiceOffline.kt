/*
 * Saves the invoice offline and returns the store's result rather than the argument.
 */
package com.valmevia.dir.android

internal fun DirViewModel.saveInvoiceOffline(invoice: Invoice): Invoice = offline.saveInvoice(invoice)
