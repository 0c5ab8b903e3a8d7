/*
 * Holds one bank transaction as an immutable value, with amounts in whole cents.
 */
package com.valmevia.dir.android

/**
 * Category, allocatedCents and remainingCents default to empty or zero when omitted.
 */
data class BankTransaction(
    val id: Long,
    val bookedAt: String,
    val direction: String,
    val amountCents: Long,
    val currency: String,
    val counterpartyName: String,
    val reference: String,
    val description: String,
    val reconciliationState: String,
    val category: String = "",
    val allocatedCents: Long = 0L,
    val remainingCents: Long = 0L,
)
