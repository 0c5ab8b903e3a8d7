/*
 * Renders an invoice PDF, using the current invoice settings when there is no seller snapshot.
 */
package com.valmevia.dir.android

import java.io.File

private suspend fun DirViewModel.renderInvoicePdf(invoice: Invoice): File = NativeInvoicePdfRenderer.render(getApplication(), invoice, invoice.sellerSnapshot ?: state.invoiceSettings)
