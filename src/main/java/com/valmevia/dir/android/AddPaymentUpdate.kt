/*
 * Records a payment against the given invoice's id through the offline store and returns the
 * resulting Invoice.
 */
package com.valmevia.dir.android

internal suspend fun addPaymentUpdate(
    viewModel: DirViewModel,
    latest: Invoice,
    amountCents: Long,
    paidOn: String,
    method: String,
    reference: String,
): Invoice = viewModel.offline.addPayment(
    latest.id,
    amountCents,
    paidOn,
    method,
    reference,
)
