/*
 * One payment record with amount in cents; method defaults to "transfer".
 */
package com.valmevia.dir.android

data class InvoicePayment(
    val id: Long = 0,
    val paidOn: String = "",
    val amountCents: Long = 0,
    val method: String = "transfer",
    val reference: String = "",
    val note: String = "",
)
