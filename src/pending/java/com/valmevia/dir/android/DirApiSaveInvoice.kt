/*
 * Saves an invoice via the invoice admin endpoint and returns the stored version.
 */
package com.valmevia.dir.android

suspend fun DirApi.saveInvoice(invoice: Invoice): Invoice =
    toInvoice(
        call("invoice-admin.php", toSaveJson(invoice).put("action", "save")).getJSONObject("invoice")
    )
