/*
 * Fetches invoice defaults, returning any thrown exception as a failed Result.
 */
package com.valmevia.dir.android

suspend fun refreshInvoiceDefaults(model: DirViewModel): Result<InvoiceDefaults> = runCatching {
    model.api.invoiceDefaults()
}
