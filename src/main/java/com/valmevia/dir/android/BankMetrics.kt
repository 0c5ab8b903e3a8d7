package com.valmevia.dir.android

/** Transaction counts by reconciliation need, as the portal reports them. */
data class BankMetrics(val needsAttention: Int, val suggested: Int, val pending: Int, val transactionsToday: Int)
