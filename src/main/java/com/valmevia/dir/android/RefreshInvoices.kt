/*
 * Fetches the invoice listing from the API; exceptions propagate to callers.
 */
package com.valmevia.dir.android

suspend fun refreshInvoices(model: DirViewModel): InvoiceListing = model.api.invoices()
