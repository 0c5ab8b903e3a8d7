package com.valmevia.dir.android

/** One bank transaction as the detail view shows it: the transaction, where its money went and its attached documents. */
data class BankDetail(
    val transaction: BankTransaction,
    val allocations: List<BankAllocation>,
    val documents: List<BankEvidence>,
)
