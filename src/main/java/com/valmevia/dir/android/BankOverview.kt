package com.valmevia.dir.android

/** The bank page's overview: balances per currency, reconciliation counts and transactions. */
data class BankOverview(
    val balances: List<BankBalance>,
    val metrics: BankMetrics,
    val transactions: List<BankTransaction>,
)
