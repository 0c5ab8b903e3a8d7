/*
 * Assigns cents to a target, by default the invoice given by invoiceId.
 */
package com.valmevia.dir.android

data class BankAllocation(
    val invoiceId: Long,
    val label: String,
    val cents: Long,
    val targetType: String = "invoice",
    val targetId: String = invoiceId.toString()
)
