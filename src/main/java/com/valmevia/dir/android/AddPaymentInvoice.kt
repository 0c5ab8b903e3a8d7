/*
 * Validates a manual receipt and its operator, posts it, and returns the confirmed invoice.
 */
package com.valmevia.dir.android

internal suspend fun DirApi.addPaymentInvoice(receipt: ManualReceipt): Invoice {
    receipt.validate(); requireReceiptOperator(receipt)
    val response = call("invoice-admin.php", receipt.payload())
    return receipt.confirmedInvoice(response)
}
