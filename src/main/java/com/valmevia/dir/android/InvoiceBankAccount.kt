/*
 * Holds one invoice bank account: id, label, IBAN and default flag.
 */
package com.valmevia.dir.android

data class InvoiceBankAccount(
    val id: Long,
    val label: String,
    val iban: String,
    val isDefault: Boolean = false
)
